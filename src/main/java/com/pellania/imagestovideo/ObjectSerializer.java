/*
 * Turns a Serializable object into Base64 text and back, and stores or loads such text in an
 * app-private file. serialize and writeTextFile pair with readTextFile and deserialize. No method
 * throws: exceptions are printed or logged, and the result is null or an empty string instead.
 */
package com.pellania.imagestovideo;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;

public final class ObjectSerializer {

  /**
   * Java-serializes the object, then Base64-encodes the bytes with DEFAULT flags, which break the
   * output into lines. Returns null on an IOException.
   */
  public static String serialize(Serializable o) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos;
    try {
      oos = new ObjectOutputStream(baos);
      oos.writeObject(o);
      byte[] oByteArray = baos.toByteArray();
      baos.close();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      Base64OutputStream b64 = new Base64OutputStream(bos, Base64.DEFAULT);
      b64.write(oByteArray);
      b64.close();
      bos.close();
      return new String(bos.toByteArray());
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reverses serialize by decoding Base64 as the object stream is read. Any failure, including bad
   * input or an unknown class, returns null.
   */
  public static Object deserialize(String str) {
    try {
      ByteArrayInputStream bis = new ByteArrayInputStream(str.getBytes());
      Base64InputStream base64InputStream = new Base64InputStream(bis, Base64.DEFAULT);
      ObjectInputStream ois = new ObjectInputStream(base64InputStream);
      return ois.readObject();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static void writeTextFile(Context ctx, String data, String filename) {
    FileOutputStream fos = null;
    OutputStreamWriter out = null;
    try {
      // MODE_PRIVATE replaces any existing content of the file.
      fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
      out = new OutputStreamWriter(fos);
      out.write(data);
      out.flush();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (out != null) out.close();
        if (fos != null) fos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Joins all lines with no separator, so line breaks in the stored text are dropped. If reading
   * fails, it returns whatever was read before the error, or an empty string.
   */
  public static String readTextFile(Context ctx, String filename) {
    StringBuffer data = new StringBuffer();
    try {
      InputStream instream = ctx.openFileInput(filename);
      if (instream != null) {
        // prepare the file for reading
        InputStreamReader inputreader = new InputStreamReader(instream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        // read every line of the file into the line-variable, one line at
        // a time
        while ((line = buffreader.readLine()) != null) {
          data.append(line);
        }
        instream.close();
      }
    } catch (FileNotFoundException e) {
      Log.e("SerializeObject", "FileNot Found in ReadSettings filename = " + filename);
      try {
        // A missing file is created empty, so later reads find it and return an empty string.
        ctx.openFileOutput(filename, Context.MODE_PRIVATE).close();
      } catch (IOException f) {
        f.printStackTrace();
      }
    } catch (IOException e) {
      Log.e("SerializeObject", "IO Error in ReadSettings filename = " + filename);
    }
    return data.toString();
  }
}
