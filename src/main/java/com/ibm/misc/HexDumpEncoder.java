package com.ibm.misc;

// Formats bytes as a hex dump: a line for each 16 bytes, with the offset, the
// bytes in hex and their printable characters.

public class HexDumpEncoder
{
  public String encodeBuffer(byte [] buffer)
  {
    StringBuffer dump = new StringBuffer();

    for (int offset=0; offset<buffer.length; offset+=16)
    {
      dump.append(String.format("%04X: ", offset));

      for (int index=offset; index<offset+16; index++)
        dump.append(index < buffer.length ? String.format("%02X ", buffer[index]) : "   ");

      dump.append(' ');

      for (int index=offset; index<offset+16 && index<buffer.length; index++)
      {
        char c = (char) (buffer[index] & 0xFF);
        dump.append(c >= ' ' && c < 0x7F ? c : '.');
      }

      dump.append(System.lineSeparator());
    }

    return dump.toString();
  }
}
