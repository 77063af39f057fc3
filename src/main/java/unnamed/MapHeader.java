/*
 * Parses one map record from a data stream into public arrays. The record holds four bound shorts,
 * a type byte and a layer count. Each layer then has a part count followed by that many parts, and
 * each part is two offset shorts and three bytes. A part's values sit at the same [layer][part]
 * position in offsetsX, offsetsY, segments, kinds and heldItems. All reading happens in the
 * constructor, so the stream must sit at the record's start.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapHeader
{
   public static byte TYPE_0        = 0;
   public static byte TYPE_1        = 1;
   public static byte TYPE_2        = 2;
   public static byte TYPE_3        = 3;

   public short left;
   public short top;
   public short right;
   public short bottom;
   public byte  type;
   public byte  layerCount;
   public byte  currentLayer;
   public byte  nextPart;
   public byte[] partCounts;

   public short[][] offsetsX;
   public short[][] offsetsY;

   /* parts */
   public byte[][] segments;
   public byte[][] kinds;
   public byte[][] heldItems;

   public MapHeader (DataInputStream dis)
   {
       try
       {
           this.left = dis.readShort();
           this.top = dis.readShort();
           this.right = dis.readShort();
           this.bottom = dis.readShort();
           this.type = dis.readByte();
           this.layerCount = dis.readByte();

           // Counts are signed bytes, so a count byte above 127 reads as negative; the allocation
           // then throws NegativeArraySizeException, which the IOException handler does not catch.
           this.offsetsX = new short[this.layerCount][];
           this.offsetsY = new short[this.layerCount][];
           this.segments = new byte[this.layerCount][];
           this.kinds = new byte[this.layerCount][];
           this.heldItems = new byte[this.layerCount][];
           this.partCounts = new byte[this.layerCount];
           
           // read layers for this map part
           for (int a = 0; a < this.layerCount; a++)
           {
               this.partCounts[a] = dis.readByte();
                
               this.offsetsX[a] = new short[this.partCounts[a]];
               this.offsetsY[a] = new short[this.partCounts[a]];

               this.segments[a] = new byte[this.partCounts[a]];
               this.kinds[a] = new byte[this.partCounts[a]];
               this.heldItems[a] = new byte[this.partCounts[a]];

               // read parts for this layer
               for (int b = 0; b < this.partCounts[a]; b++)
               {
                   // Each part takes seven bytes, so with layerCount 2 and part counts 3 and 1 the
                   // record is 10 + (1 + 21) + (1 + 7) = 40 bytes.
                   this.offsetsX[a][b] = dis.readShort();
                   this.offsetsY[a][b] = dis.readShort();

                   this.segments[a][b] = dis.readByte();
                   this.kinds[a][b] = dis.readByte();
                   this.heldItems[a][b] = dis.readByte();
               }
           }

           // The spawn counters are not read from the stream.
           this.currentLayer = 0;
           this.nextPart = 0;

        }
        catch (IOException e)
        {
            // On a short stream the trace is printed and the object keeps whatever had been read
            // up to that point.
            e.printStackTrace();
        }
   }
}
