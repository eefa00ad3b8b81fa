/*
 * Routes Flutter method calls to native audio, storage, settings, document-saving and
 * recording-service work for the activity. Decoding and transcoding are handed to the activity's
 * executor as DecodeTask and TranscodeTask, which answer the Result later, so the handler returns
 * without replying. The storage, settings and service methods answer at once on the calling
 * thread. saveDocument parks the Result and source path in the activity's pendingCallback and
 * pendingPath and leaves the reply to onActivityResult, so at most one save can be open at a time.
 */
package app.audio;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;

import com.ixlaren.memo.MainActivity;
import com.ixlaren.memo.RecordingForegroundService;

import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import tasks.DecodeTask;

/**
 * One handler serves three channels; kind picks the method set, and any unmatched method name ends
 * in notImplemented().
 */
public final class ChannelHandler implements MethodChannel.MethodCallHandler {

    // 0 handles decoding, 1 storage, settings, documents and the recording service, anything else transcoding
    public final int kind;
    /**
     * Supplies the executor, the pending-save fields and the Context used to build intents and to
     * start or stop the service.
     */
    public final MainActivity activity;

    public ChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (kind) {
            case 0:
                if (!call.method.equals("decodeToF32")) {
                    result.notImplemented();
                    return;
                }
                String inPath = call.argument("input");
                String outPath = call.argument("output");
                // Both paths are required; a missing one is answered with bad_args and nothing is
                // queued.
                if (inPath == null || outPath == null) {
                    result.error("bad_args", "input/output paths required", null);
                    return;
                } else {
                    // No reply here: the Result is passed into DecodeTask, which answers it once
                    // decoding ends.
                    activity.executor.execute(new DecodeTask(activity, inPath, outPath, result, 2));
                    return;
                }
            case 1:
                String method = call.method;
                // The hash only narrows the choice; equals still has to match, and a name that
                // matches the hash but not the string ends in notImplemented().
                int hash = method.hashCode();
                switch (hash) {
                    case -1630151655:
                        if (method.equals("availableStorageBytes")) {
                            // Free bytes on the filesystem holding the app's files directory.
                            result.success(new StatFs(activity.getFilesDir().getAbsolutePath()).getAvailableBytes());
                            return;
                        }
                        break;
                    case 347240634:
                        if (method.equals("openAppSettings")) {
                            // The package URI names this app, so the system settings screen opens
                            // on its details page; success is sent as soon as the screen is
                            // launched, not when the user returns.
                            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
                            result.success(null);
                            return;
                        }
                        break;
                    case 797321656:
                        if (method.equals("saveDocument")) {
                            // Arguments are read before the busy check, so a call with a missing
                            // source or name is rejected with bad_args even while a save is
                            // pending.
                            String source = call.argument("source");
                            String name = call.argument("name");
                            String mime = call.argument("mime");
                            if (source == null || name == null) {
                                result.error("bad_args", "source/name required", null);
                                return;
                            }
                            // Only one save can be pending. This method never clears
                            // pendingCallback, so later saves stay busy until onActivityResult
                            // resets it to null.
                            if (activity.pendingCallback != null) {
                                // A second save is refused rather than replacing the stored
                                // Result, which would leave the first call unanswered.
                                result.error("busy", "another save is in progress", null);
                                return;
                            }
                            // The Result is stored, not answered, so the Dart call stays pending
                            // until the picker returns.
                            activity.pendingCallback = result;
                            activity.pendingPath = source;
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            // Without a mime argument the document is created as application/zip.
                            intent.setType(mime == null ? "application/zip" : mime);
                            intent.putExtra(Intent.EXTRA_TITLE, name);
                            // onActivityResult gets REQ_SAVE_DOCUMENT back, which identifies this
                            // request and pairs the chosen document with pendingPath.
                            activity.startActivityForResult(intent, MainActivity.REQ_SAVE_DOCUMENT);
                            return;
                        }
                        break;
                    case 1014400006:
                        if (method.equals("startRecordingService")) {
                            String title = call.argument("title");
                            String channel = call.argument("channelName");
                            // started stays false if building or starting the service throws; the
                            // exception is swallowed and the caller receives false instead of an
                            // error.
                            boolean started = false;
                            try {
                                Intent serviceIntent = new Intent(activity, RecordingForegroundService.class);
                                // title and channelName are copied as extras even when null.
                                serviceIntent.putExtra("title", title);
                                serviceIntent.putExtra("channelName", channel);

                                // From API 26, startService from the background can throw
                                // IllegalStateException, so that path goes through
                                // ContextCompat.startForegroundService.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    ContextCompat.startForegroundService(activity, serviceIntent);
                                } else {
                                    activity.startService(serviceIntent);
                                }
                                started = true;
                            } catch (Exception e) {
                            }
                            result.success(started);
                            return;
                        }
                        break;
                    case 1600554918:
                        if (method.equals("stopRecordingService")) {
                            // success is sent whether or not the service was running.
                            activity.stopService(new Intent(activity, RecordingForegroundService.class));
                            result.success(null);
                            return;
                        }
                        break;
                }
                // Reached when no case matched the hash, or when a hash matched but equals did
                // not.
                result.notImplemented();
                return;
            default:
                if (!call.method.equals("transcodeToAac")) {
                    result.notImplemented();
                    return;
                }
                String wavPath = call.argument("input");
                String mp4Path = call.argument("output");
                Integer requestedBitRate = call.argument("bitRate");
                // bitRate is optional: absent gives 48000, while {"bitRate": 64000} passes 64000
                // on to TranscodeTask.
                int bitRate = requestedBitRate != null ? requestedBitRate.intValue() : 48000;
                if (wavPath == null || mp4Path == null) {
                    result.error("bad_args", "input/output paths required", null);
                    return;
                } else {
                    // The reply comes later from TranscodeTask, so nothing is answered here.
                    activity.executor.execute(new TranscodeTask(activity, wavPath, mp4Path, bitRate, result));
                    return;
                }
        }
    }
}
