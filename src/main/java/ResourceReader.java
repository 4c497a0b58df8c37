/*
 * Reads a resource byte by byte into a String, optionally undoing a shift or an XOR and mapping
 * bytes 192 to 255 into Unicode Cyrillic, and closes the stream even on failure.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceReader {
   // keyIndex 1 shifts every byte by 10, keyIndex 2 XORs it with a repeating key
   public static String readResource(String path, int keyIndex) throws IOException {
      int xorKey = 0;
      DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
      StringBuffer sb = new StringBuffer();

      String result;
      try {
         int b;
         while((b = in.read()) != -1) {
            if (keyIndex == 1) {
               b += 10;
            } else if (keyIndex == 2) {
               b ^= "KEY_PLACEHOLDER".charAt(xorKey);
               ++xorKey;
               // The key index returns to 0 after the key's last character, so the key repeats
               // over the whole stream.
               if (xorKey >= "KEY_PLACEHOLDER".length()) {
                  xorKey = 0;
               }
            }

            // single-byte Cyrillic range 192..255 mapped to Unicode
            if (b >= 192 && b <= 255) {
               // For example, 192 becomes 1040.
               b += 848;
            }

            sb.append((char)b);
         }

         result = sb.toString();
      } finally {
         in.close();
      }

      return result;
   }
}
