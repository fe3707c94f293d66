/*
 * Encodes a float vector as Base64 text. DataOutputStream writes each value in array order as four
 * big-endian bytes, so n floats become 4n bytes before encoding. For example, two floats give 8
 * bytes and 12 Base64 characters.
 */
package com.adventnet.zoho.agent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Base64;

public class OPVectorAgentHelper {

  public static String getVectorDataStr(float[] vectorQuery) throws Exception {
    try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream)) {
      for(float value : vectorQuery) {
        dataOutputStream.writeFloat(value);
      }
      return Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
    }
  }

}
