/*
 * Hides a byte array inside a buffer of random bytes as a chain of four-byte nodes whose positions
 * come from hashing. encode fills the first tableSize bytes with noise and places each input byte
 * in a slot found by hashing the previous node's first two bytes. It closes the chain with an end
 * marker derived from buffer bytes 2 and 3. decode walks the same chain until it meets that
 * marker. setTableSize must be called first, with the same size on both sides.
 */
package com.jalvoro.javaclient;

public class PacketCodec {
   int tableSize;
   byte[] buffer;
   byte flagByte;

   public PacketCodec() {
      String stopFlag = "CLSSTOPFLAG";
      this.flagByte = 10;
   }

   byte randomByte() {
      return (byte)((int)(Math.random() * 255.0));
   }

   /**
    * Mixes the high nibbles and low nibbles of the pair into a slot below tableSize; e.g. 0x12,
    * 0x34 with tableSize 256: (0x13 & 127) * 473 = 8987, plus 0x24 % 256 = 36 gives 9023, and 9023
    * % 256 = 63.
    */
   int hashPair(byte a, byte b) {
      int hashCode = (a & 240 | b >> 4 & 15) & 127;
      hashCode *= 473;
      hashCode += (a << 4 & 240 | b & 15) % this.tableSize;
      return hashCode % this.tableSize;
   }

   /**
    * Returns 1 when a node may start at tableindex. It never allows slots 0 to 3, which hold the
    * start link and marker seeds, or the last three slots, so a node's four bytes stay below
    * tableSize. It also rejects any slot within three of the first size nodes, which it finds by
    * replaying the chain from slot 0.
    */
   int isSlotFree(int tableindex, int size) {
      if (tableindex == 0) {
         return 0;
      } else if (tableindex == 1) {
         return 0;
      } else if (tableindex == 2) {
         return 0;
      } else if (tableindex == 3) {
         return 0;
      } else if (tableindex == this.tableSize - 3) {
         return 0;
      } else if (tableindex == this.tableSize - 2) {
         return 0;
      } else if (tableindex == this.tableSize - 1) {
         return 0;
      } else if (size == 0) {
         return 1;
      } else {
         int c = 0;

         for(int i = 0; i < size; ++i) {
            byte byte1 = this.buffer[c];
            byte byte2 = this.buffer[c + 1];
            c = this.hashPair(byte1, byte2);
            if (tableindex == c - 3) {
               return 0;
            }

            if (tableindex == c - 2) {
               return 0;
            }

            if (tableindex == c - 1) {
               return 0;
            }

            if (tableindex == c) {
               return 0;
            }

            if (tableindex == c + 1) {
               return 0;
            }

            if (tableindex == c + 2) {
               return 0;
            }

            if (tableindex == c + 3) {
               return 0;
            }
         }

         return 1;
      }
   }

   public void setTableSize(int size) {
      this.tableSize = size;
   }

   public int encode(byte[] buffer, byte[] array, int length) {
      int curIndex = 0;
      int maxIndex = 0;
      this.buffer = buffer;

      for(int i = 0; i < this.tableSize; ++i) {
         this.buffer[i] = this.randomByte();
      }

      byte bHi = this.buffer[2];
      byte bLo = this.buffer[3];
      // end marker derived from the random bytes at positions 2 and 3
      byte majorByteHi = (byte)(~(bLo << 4 & 240 | bHi >> 4 & 15));
      byte majorByteLo = (byte)(~(bLo & 240 | bHi & 15));
      int c = 0;

      int pBlo;
      for(pBlo = 0; pBlo < length; ++pBlo) {
         boolean collision = false;

         while(!collision) {
            byte byte0 = this.buffer[c];
            byte byte1 = this.buffer[c + 1];
            int tableindex = this.hashPair(byte0, byte1);
            curIndex = tableindex;
            if (this.isSlotFree(tableindex, pBlo) != 0) {
               // each byte is split into nibbles, mixed with random nibbles and xored with the previous link
               do {
                  // The random halves are redrawn while the result equals the end marker, so
                  // decode never stops early on a data node.
                  this.buffer[tableindex + 2] = this.randomByte();
                  this.buffer[tableindex + 3] = this.randomByte();
                  byte pHi = (byte)(array[pBlo] >> 4 & 15 | this.buffer[tableindex + 2] & 240);
                  byte pLo = (byte)(array[pBlo] << 4 & 240 | this.buffer[tableindex + 3] & 15);
                  byte pHi1 = (byte)(pHi ^ this.buffer[c]);
                  byte pLo1 = (byte)(pLo ^ this.buffer[c + 1]);
                  this.buffer[tableindex + 2] = pHi1;
                  this.buffer[tableindex + 3] = pLo1;
               } while(this.buffer[tableindex + 2] == majorByteHi && this.buffer[tableindex + 3] == majorByteLo);

               c = tableindex;
               if (maxIndex < curIndex) {
                  maxIndex = curIndex;
               }

               collision = true;
            } else {
               // A blocked slot rerolls the current node's link bytes, which changes the hash, and
               // the search retries.
               this.buffer[c] = this.randomByte();
               this.buffer[c + 1] = this.randomByte();
            }
         }
      }

      boolean collision = false;

      while(!collision) {
         byte byte0 = this.buffer[c];
         byte byte1 = this.buffer[c + 1];
         int tableindex = this.hashPair(byte0, byte1);
         curIndex = tableindex;
         if (this.isSlotFree(tableindex, pBlo) != 0) {
            // The closing node stores the marker itself, without the xor against the previous
            // link.
            this.buffer[tableindex + 2] = (byte)(~(bLo << 4 & 240 | bHi >> 4 & 15));
            this.buffer[tableindex + 3] = (byte)(~(bLo & 240 | bHi & 15));
            collision = true;
         } else {
            this.buffer[c] = this.randomByte();
            this.buffer[c + 1] = this.randomByte();
         }
      }

      if (maxIndex < curIndex) {
         maxIndex = curIndex;
      }

      // The result is one past the last byte of the highest-placed node, which is how many leading
      // bytes hold the whole chain.
      return maxIndex + 4;
   }

   public int decode(byte[] buffer, byte[] array, int length) {
      int maxIndex = 0;
      this.buffer = buffer;
      byte byte0 = this.buffer[0];
      byte byte1 = this.buffer[1];
      byte bHi = this.buffer[2];
      byte bLo = this.buffer[3];
      byte majorByteHi = (byte)(~(bLo << 4 & 240 | bHi >> 4 & 15));
      byte majorByteLo = (byte)(~(bLo & 240 | bHi & 15));
      int c = 0;
      int tableindex = this.hashPair(byte0, byte1);
      // A link at or past length - 3 would read beyond the given length, so the chain is rejected
      // with -1.
      if (tableindex >= length - 3) {
         return -1;
      } else {
         int cc = tableindex;

         int pCount;
         for(pCount = 0; this.buffer[cc + 2] != majorByteHi || this.buffer[cc + 3] != majorByteLo; ++pCount) {
            byte major_h = (byte)(this.buffer[cc + 2] ^ this.buffer[c]);
            byte major_l = (byte)(this.buffer[cc + 3] ^ this.buffer[c + 1]);
            // Undoes the xor with the previous node's link bytes, then puts the low nibble of the
            // first byte back as the high half and the high nibble of the second byte as the low
            // half.
            array[pCount] = (byte)(major_h << 4 & 240 | major_l >> 4 & 15);
            if (maxIndex < tableindex) {
               maxIndex = tableindex;
            }

            c = cc;
            tableindex = this.hashPair(this.buffer[cc], this.buffer[cc + 1]);
            if (tableindex >= length - 3) {
               return -1;
            }

            cc = tableindex;
            if (maxIndex < tableindex) {
               maxIndex = tableindex;
            }
         }

         return pCount;
      }
   }
}
