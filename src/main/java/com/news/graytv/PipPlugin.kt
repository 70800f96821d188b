/*
 * Bridges the "flutter_video_player" method channel to a video player manager obtained from
 * FullScreenManager. Engine attachment creates the channel and registers this object as its
 * handler. Activity attachment then creates or rebinds the manager with that activity and channel,
 * so onAttachedToEngine must run first for channel to be set. Every incoming call except
 * configureQuickplay needs a manager: its arguments are checked here, then the call and its Result
 * go to a manager method that sends the reply. Full activity detach and engine detach both clear
 * the manager, and the companion currentActivity holds the activity used for sending broadcasts.
 */
package com.news.graytv

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * One instance implements three Flutter plugin roles (engine lifecycle, channel call handling and
 * activity lifecycle), so it receives all three kinds of callback and shares its fields between
 * them.
 */
@Instrumented
    class PipPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
        
        /**
         * Assigned only in onAttachedToEngine; because it is lateinit, reading it earlier, for
         * example in onAttachedToActivity, throws UninitializedPropertyAccessException.
         */
        lateinit var channel: MethodChannel
        /**
         * Instance copy of the attached activity, set on attach and reattach and set to null in
         * onDetachedFromActivity.
         */
        var activity: Activity? = null
        var applicationContext: Context? = null
        
        // Activity currently attached to the plugin
        companion object {
            /**
             * Shared by every instance through the companion and read by the sendKillBroadcast
             * branch; it is set to null on both kinds of activity detach, so a kill request that
             * arrives during a config change replies NO_ACTIVITY.
             */
            var currentActivity: Activity? = null
        }

        /**
         * Forwards a PiP-mode change to the manager.
         */
        fun onPipModeChanged(inPipMode: Boolean) {
            // Passes the flag to onPipModeChanged on the object that FullScreenManager.execute
            // hands to the lambda.
            FullScreenManager.execute { it.onPipModeChanged(inPipMode) }
        }
        
        override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
            // The name must match the Dart side's channel name, or calls never reach onMethodCall.
            channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_video_player")
            channel.setMethodCallHandler(this)
            applicationContext = flutterPluginBinding.applicationContext
        }

        override fun onAttachedToActivity(binding: ActivityPluginBinding) {
            activity = binding.activity
            // Published to the companion so the sendKillBroadcast branch of onMethodCall can send
            // intents from this activity.
            currentActivity = activity
            
            // Initialize VideoPlayerManager as singleton when activity is attached
            activity?.let { activity ->
                try {
                    // getOrCreate is given the channel, which relies on onAttachedToEngine having
                    // run; any exception is only logged, and later calls then get
                    // MANAGER_NOT_INITIALIZED from onMethodCall if no manager exists.
                    FullScreenManager.getOrCreate(activity, channel)
                    LogInstrumentation.d("VideoPlayerPlugin", "VideoPlayerManager singleton initialized")
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerPlugin", "Error initializing VideoPlayerManager: ${e.message}")
                }
            }
        }

        override fun onDetachedFromActivityForConfigChanges() {
            // Only the companion reference is cleared; the manager is kept so that
            // onReattachedToActivityForConfigChanges can rebind it instead of creating a new one.
            currentActivity = null
        }

        override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
            activity = binding.activity
            currentActivity = activity
            
            // Rebind the existing singleton to the new activity
            activity?.let { activity ->
                try {
                    // A manager that survived the config change is pointed at the new activity; if
                    // none exists, for example because creation failed at first attach, one is
                    // created now.
                    if (FullScreenManager.hasSingleton()) {
                        FullScreenManager.getSingleton()?.updateActivity(activity)
                        LogInstrumentation.d("VideoPlayerPlugin", "VideoPlayerManager activity rebound after config change")
                    } else {
                        FullScreenManager.getOrCreate(activity, channel)
                        LogInstrumentation.d("VideoPlayerPlugin", "VideoPlayerManager singleton re-initialized")
                    }
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerPlugin", "Error rebinding VideoPlayerManager: ${e.message}")
                }
            }
        }

        override fun onDetachedFromActivity() {
            // Clear the manager singleton and the activity references
            FullScreenManager.clearSingleton()
            activity = null
            currentActivity = null
            LogInstrumentation.d("VideoPlayerPlugin", "VideoPlayerManager singleton cleared")
        }

        override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
            // The handler is removed before the manager is cleared, so no further channel calls
            // reach onMethodCall.
            channel.setMethodCallHandler(null)
            // Clean up the singleton when the engine is detached
            FullScreenManager.clearSingleton()
            LogInstrumentation.d("VideoPlayerPlugin", "VideoPlayerPlugin detached, singleton cleared")
        }

        /**
         * Reads a required string argument from [call]. If it is missing or blank,
         * replies with an INVALID_ARGS error on [result] and returns null.
         */
        fun requireStringArgument(call: MethodCall, result: Result, name: String): String? {
            // A missing key or an explicit null both give null here; isNullOrBlank also rejects ""
            // and whitespace, so {"playerId": "  "} gets INVALID_ARGS.
            val value = call.argument<String>(name)
            if (value.isNullOrBlank()) {
                LogInstrumentation.e("VideoPlayerPlugin", "Missing or empty required argument '$name' for method: ${call.method}")
                result.error("INVALID_ARGS", "Required argument '$name' is missing or empty", null)
                return null
            }
            return value
        }

        override fun onMethodCall(call: MethodCall, result: Result) {
            // The manager is fetched once for the whole call; configureQuickplay below does not
            // use it, so it works even before any activity has attached.
            val manager = FullScreenManager.getSingleton()

            // Handle configuration methods that don't need a manager
            if (call.method == "configureQuickplay") {
                configureQuickplay(call, result)
                return
            }

            // Any method other than configureQuickplay, including unknown names, is refused here
            // when no manager exists, before the when can reach notImplemented.
            if (manager == null) {
                LogInstrumentation.e("VideoPlayerPlugin", "VideoPlayerManager not initialized for method: ${call.method}")
                result.error("MANAGER_NOT_INITIALIZED", "VideoPlayerManager not available", null)
                return
            }

            // Exceptions from any branch, including failed argument casts, end in the catch below,
            // which replies with an error.
            try {
                when (call.method) {
                    "initialize" -> {
                        // requireStringArgument has already replied with INVALID_ARGS when it
                        // returns null, so returning here exits onMethodCall without replying
                        // twice; otherwise the manager method must complete result.
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        manager.initializePlayer(playerId, result)
                    }

                    "play" -> {
                        // Route by payload shape: a call carrying a stream URL or a content id
                        // is a full video play; a bare playerId call plays the existing player.
                        if (call.hasArgument("streamUrl") || call.hasArgument("contentId")) {
                            val playerId = requireStringArgument(call, result, "playerId") ?: return
                            val streamUrl = call.argument<String>("streamUrl") ?: ""
                            val adUrl = call.argument<String>("adUrl")
                            // Omitted flags here default to off (autoPlay, showAds, fullscreen),
                            // while adType defaults to "pre-roll".
                            val autoPlay = call.argument<Boolean>("autoPlay") ?: false
                            val showImaAds = call.argument<Boolean>("showAds") ?: false
                            val imaAdType = call.argument<String>("adType") ?: "pre-roll"
                            val startInFullscreen = call.argument<Boolean>("fullscreen") ?: false
                            val videoType = call.argument<String>("videoType") ?: ""
                            // Video metadata
                            val contentName = call.argument<String>("contentName") ?: ""
                            val onNowProgramTitle = call.argument<String>("onNowProgramTitle") ?: ""
                            val onNextProgramTitle = call.argument<String>("onNextProgramTitle") ?: ""
                            val onNowEndDate = call.argument<String>("onNowEndDate") ?: ""
                            val onNextStartDate = call.argument<String>("onNextStartDate") ?: ""
                            val callLetters = call.argument<String>("callLetters") ?: ""
                            // Subtitle parameters
                            val subtitleUrl = call.argument<String>("subtitleUrl")
                            // Unlike the flags above, subtitles and the PiP button default to on
                            // when omitted.
                            val subtitlesEnabled = call.argument<Boolean>("subtitlesEnabled") ?: true
                            val showPiPButton = call.argument<Boolean>("showPiPButton") ?: true
                            // QuickPlay parameters
                            val useQuickPlay = call.argument<Boolean>("useQuickPlay") ?: false
                            val quickplayContentId = call.argument<String?>("contentId")
                            val quickplayCatalogType = call.argument<String?>("catalogType")

                            // call.argument<String>() yields null when a key is missing OR
                            // explicitly null, so degrade to "" and validate.
                            // A QuickPlay request supplies a contentId instead of a streamUrl.
                            val hasQuickplayContent = useQuickPlay && !quickplayContentId.isNullOrBlank()
                            // A contentId only counts as a stream source when useQuickPlay is
                            // true: {"playerId":"p1","contentId":"c9"} enters this branch but
                            // fails this check with INVALID_ARGS, while adding "useQuickPlay":
                            // true lets it pass with streamUrl "".
                            if (streamUrl.isNullOrBlank() && !hasQuickplayContent) {
                                LogInstrumentation.e("VideoPlayerPlugin", "Missing required argument for play: need non-empty 'streamUrl' or a QuickPlay 'contentId'")
                                result.error("INVALID_ARGS", "Either 'streamUrl' or a QuickPlay 'contentId' is required", null)
                                return
                            }

                            // adUrl, subtitleUrl, contentId and catalogType are passed on as
                            // nullable values; every other field has already been given a default.
                            val videoConfig = VideoConfig(
                                streamUrl = streamUrl,
                                adUrl = adUrl,
                                autoPlay = autoPlay,
                                showAds = showImaAds,
                                adType = imaAdType,
                                fullscreen = startInFullscreen,
                                videoType = videoType,
                                contentName = contentName,
                                onNowProgramTitle = onNowProgramTitle,
                                onNextProgramTitle = onNextProgramTitle,
                                onNowEndDate = onNowEndDate,
                                onNextStartDate = onNextStartDate,
                                callLetters = callLetters,
                                subtitleUrl = subtitleUrl,
                                subtitlesEnabled = subtitlesEnabled,
                                showPiPButton = showPiPButton,
                                useQuickPlay = useQuickPlay,
                                contentId = quickplayContentId,
                                catalogType = quickplayCatalogType
                            )

                            manager.playVideo(playerId, videoConfig, result)
                        } else {
                            // A payload such as {"playerId":"p1"} with neither key plays the
                            // existing player instead of loading a new video.
                            val playerId = requireStringArgument(call, result, "playerId") ?: return
                            manager.playPlayer(playerId, result)
                        }
                    }

                    "pause" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        manager.pausePlayer(playerId, result)
                    }

                    "stop" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        manager.stopPlayer(playerId, result)
                    }

                    "seekTo" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        // Dart ints arrive as Int or Long depending on their size
                        val position = call.argument<Number>("position")?.toLong() ?: 0L
                        manager.seekPlayer(playerId, position, result)
                    }

                    "setVolume" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        // The value must arrive as a Dart double; a missing volume means 1.0. The
                        // Double is narrowed to Float for the manager.
                        val volume = call.argument<Double>("volume") ?: 1.0
                        manager.setVolume(playerId, volume.toFloat(), result)
                    }

                    "enterFullScreen" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        manager.enterFullscreen(playerId, result)
                    }

                    "exitFullScreen" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        manager.exitFullscreen(playerId, result)
                    }

                    "enterPiP" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        manager.enterPip(playerId, result)
                    }

                    "closePiP" -> {
                        // Takes no playerId; the manager decides which PiP session to close.
                        manager.closePip(result)
                    }

                    "resumeFromPiP" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        // The position is read as an Int and widened to Long
                        val position = call.argument<Int>("position")?.toLong() ?: 0L
                        manager.resumeFromPip(playerId, position, result)
                    }

                    "resumeLivestream" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        manager.resumeLivestream(playerId, result)
                    }

                    "getStatus" -> {
                        // Replies here with the manager's state map, unlike the other branches,
                        // where the manager method completes result.
                        result.success(manager.getPlayerState())
                    }

                    "dispose" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        manager.disposePlayer(playerId, result)
                    }

                    // Subtitle methods
                    "setSubtitles" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        val subtitleUrl = call.argument<String>("subtitleUrl")
                        // subtitleUrl is passed as is, including null when the key is missing.
                        manager.setSubtitles(playerId, subtitleUrl, result)
                    }
                    
                    "toggleSubtitles" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        manager.toggleSubtitles(playerId, result)
                    }
                    
                    "enableSubtitles" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        // An omitted flag enables subtitles.
                        val enabled = call.argument<Boolean>("enabled") ?: true
                        manager.setSubtitlesEnabled(playerId, enabled, result)
                    }

                    // Method to check subtitle availability
                    "hasSubtitles" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        manager.hasSubtitles(playerId, result)
                    }

                    "areSubtitlesEnabled" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        manager.checkSubtitlesEnabled(playerId, result)
                    }

                    // Method to skip ads
                    "skipAd" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        LogInstrumentation.d("VideoPlayerPlugin", "Skip ad request for player: $playerId")
                        manager.skipAd(playerId, result)
                    }

                    // Method to check if ad is playing
                    "isAdPlaying" -> {
                        val playerId = requireStringArgument(call, result, "playerId") ?: return
                        LogInstrumentation.d("VideoPlayerPlugin", "Check if ad is playing for player: $playerId")
                        manager.checkAdStatus(playerId, result)
                    }

                    "sendKillBroadcast" -> {
                        // A local copy of the companion var lets the null check smart-cast and
                        // keeps one reference for all three sends.
                        val currentActivity = currentActivity
                        if (currentActivity != null) {
                            // The three intents are sent in order; a throw from any send skips the
                            // rest and replies BROADCAST_ERROR.
                            try {
                                // Send KILL_ALL_FULLSCREEN_ACTIVITIES
                                currentActivity.sendBroadcast(Intent("KILL_ALL_FULLSCREEN_ACTIVITIES"))
                                // Send NEW_VIDEO_STARTING
                                currentActivity.sendBroadcast(Intent("NEW_VIDEO_STARTING"))
                                // Send CLOSE_FULLSCREEN_PIP
                                currentActivity.sendBroadcast(Intent("CLOSE_FULLSCREEN_PIP"))
                                LogInstrumentation.d("VideoPlayerPlugin", "Kill broadcasts sent successfully")
                                // Replies true only after all three sends return.
                                result.success(true)
                            } catch (e: Exception) {
                                LogInstrumentation.e("VideoPlayerPlugin", "Error sending kill broadcast: ${e.message}")
                                result.error("BROADCAST_ERROR", "Failed to send kill broadcast: ${e.message}", null)
                            }
                        } else {
                            LogInstrumentation.e("VideoPlayerPlugin", "Cannot send kill broadcast: no active activity")
                            result.error("NO_ACTIVITY", "No active activity available to send broadcast", null)
                        }
                    }

                    else -> {
                        // Unknown method names reach Dart as a MissingPluginException.
                        result.notImplemented()
                    }
                }
            } catch (e: Exception) {
                // Also catch ClassCastException (and anything else) that slips past
                // the per-key null checks above, so a bad argument cannot crash.
                LogInstrumentation.e("VideoPlayerPlugin", "Unexpected error handling method '${call.method}': ${e.message}")
                result.error("INVALID_ARGS", "Failed to process arguments for '${call.method}': ${e.message}", null)
            }
        }

        /**
         * Handles Quickplay configuration from Flutter.
         */
        fun configureQuickplay(call: MethodCall, result: Result) {
            try {
                // Arguments must be a map whose "quickplayConfig" entry is itself a map; the safe
                // casts turn any other shape into null, which gives INVALID_ARGS rather than an
                // exception.
                val quickplayConfig = (call.arguments as? Map<*, *>)?.get("quickplayConfig") as? Map<*, *>

                // Keys and values are turned into strings with toString, so {"timeout": 30}
                // becomes "30" and a null value becomes "null".
                if (quickplayConfig != null) {
                    // Convert to Map<String, String> for QuickPlayConfig
                    val configMap = quickplayConfig.mapKeys { it.key.toString() }
                        .mapValues { it.value.toString() }

                    // Configure Quickplay
                    QuickPlayConfig.configure(configMap)

                    // Initialize authorization manager
                    MyApplication.getInstance().initAuthorizationManager()

                    LogInstrumentation.d("VideoPlayerPlugin", "Quickplay configured and QuickplayAuthorizationManager initialized")
                    // Reached only if both QuickPlayConfig.configure and initAuthorizationManager
                    // return without throwing; a throw from either replies CONFIG_ERROR instead.
                    result.success(true)
                } else {
                    result.error("INVALID_ARGS", "Invalid Quickplay configuration", null)
                }
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerPlugin", "Error configuring Quickplay: ${e.message}")
                result.error("CONFIG_ERROR", "Failed to configure Quickplay: ${e.message}", null)
            }
        }
    }
