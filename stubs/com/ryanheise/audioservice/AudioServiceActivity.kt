/* Stand-in for the audio_service plugin's activity, which no registry serves: a FlutterActivity. */
package com.ryanheise.audioservice

import io.flutter.embedding.android.FlutterActivity

open class AudioServiceActivity : FlutterActivity()
