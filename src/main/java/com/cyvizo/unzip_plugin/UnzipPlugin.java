/*
 * Exposes an "unzip_plugin" method channel that extracts a zip archive, read either from a file
 * path or from a bundled Flutter asset, into a target directory. onMethodCall opens the source
 * stream on the calling thread and hands it, together with the channel Result, to an UnzipTask.
 * The task extracts on a background thread and then answers the Result with true or false. A
 * source that cannot be opened is answered with false straight away.
 */
package com.cyvizo.unzip_plugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipPlugin implements MethodCallHandler, FlutterPlugin {

  private MethodChannel methodChannel;
  private Context context;
  private FlutterAssets flutterAssets;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "unzip_plugin");
    methodChannel.setMethodCallHandler(this);
    context = flutterPluginBinding.getApplicationContext();
    flutterAssets = flutterPluginBinding.getFlutterAssets();
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    methodChannel.setMethodCallHandler(null);
    methodChannel = null;
    context = null;
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    switch (call.method){
        case "unzip":
          String filePath = call.argument("file_path");
          String outPath = call.argument("target_path");
          if(filePath != null) {
            try {
              // From here on the task owns the stream; its ZipInputStream closes it when
              // extraction ends.
              FileInputStream inputStream = new FileInputStream(new File(filePath));
              new UnzipTask(inputStream,result).execute(outPath);
            } catch (FileNotFoundException e) {
              e.printStackTrace();
              result.success(false);
            }
          } else {
            result.success(false);
          }
          break;
        case "unzipAssetKeyFile": {
          String key = call.argument("asset_key");
          outPath = call.argument("target_path");
          // Resolves the asset key to the asset's path inside the app bundle, which AssetManager
          // can open.
          String path = flutterAssets.getAssetFilePathByName(key);
          AssetManager assetManager = context.getAssets();
          if(key != null){
            try {
                InputStream inputStream = assetManager.open(path);
                new UnzipTask(inputStream,result).execute(outPath);
              } catch (IOException e) {
                e.printStackTrace();
                result.success(false);
              }
          } else {
            result.success(false);
          }
          break;
        }
        default: result.notImplemented();
    }

  }

  /**
   * Moves extraction off the main thread. doInBackground gets the target path as its only
   * parameter and returns success, and onPostExecute delivers that value to the waiting Result.
   */
  private static class UnzipTask extends AsyncTask<String,Boolean,Boolean>{

    final InputStream inputStream;
    final Result result;
    UnzipTask(InputStream inputStream, Result result){
      this.inputStream = inputStream;
      this.result = result;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
      String outPath = strings[0];
      ZipInputStream is = new ZipInputStream(new BufferedInputStream(inputStream));
      try {
        ZipEntry ze;
        byte[] buffer = new byte[8192];
        // The canonical form resolves "..", links and relative parts, so the containment check
        // compares real paths. When no target path is given, the check is skipped.
        String targetPath = outPath == null ? null : new File(outPath).getCanonicalPath();
        while ((ze = is.getNextEntry()) != null) {
          File outputFile = new File(outPath, ze.getName());
          // Reject entries that would be written outside the target directory
          String entryPath = outputFile.getCanonicalPath();
          // With target /data/out, the entry "../x" resolves to /data/x and is rejected. Appending
          // the separator keeps /data/outside from passing as a match for the /data/out prefix.
          if (targetPath != null && !entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
            throw new IOException("Entry is outside of the target directory: " + ze.getName());
          }
          File dir = ze.isDirectory() ? outputFile : outputFile.getParentFile();
          // A directory entry creates itself, and a file entry creates its parent, since an
          // archive need not list directories before their files.
          if (!dir.isDirectory() && !dir.mkdirs()) throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
          if (ze.isDirectory()) continue;
          try (FileOutputStream fout = new FileOutputStream(outputFile)) {
            int count;
            // read returns -1 at the end of the current entry, not at the end of the archive, so
            // each file receives only its own bytes.
            while ((count = is.read(buffer)) != -1) {
              fout.write(buffer, 0, count);
            }
          }
        }

      } catch (FileNotFoundException e) {
        e.printStackTrace();
        return false;
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }finally {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      return true;
    }

    @Override
    protected void onPostExecute(Boolean hasUnzip) {
      // Runs on the main thread, where the channel Result is answered.
      result.success(hasUnzip);
      super.onPostExecute(hasUnzip);
    }
  }

}
