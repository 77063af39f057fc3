package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapHeader
{
   /**
    * Not final, so these values can be reassigned at run time.
    */
   public static byte TYPE_0        = 0;
   public static byte TYPE_1        = 1;
   public static byte TYPE_2        = 2;
   public static byte TYPE_3        = 3;

   public short left;
   public short top;
   public short width;
   public short height;
   public byte  type;
   public byte  layerCount;
   public byte  reserved1;
   public byte  reserved2;
   public byte[] partCounts;

   public short[][] offsetsX;
   public short[][] offsetsY;

   /* params */
   public byte[][] params1;
   public byte[][] params2;
   public byte[][] params3;

   public MapHeader (DataInputStream dis)
   {
       try
       {
           // The fields follow the stream layout in order: four shorts, a type byte, a layer
           // count, and then the layers.
           this.left = dis.readShort();
           this.top = dis.readShort();
           this.width = dis.readShort();
           this.height = dis.readShort();
           this.type = dis.readByte();
           this.layerCount = dis.readByte();

           // A layer count read as a negative byte throws NegativeArraySizeException, which is not
           // caught below.
           this.offsetsX = new short[this.layerCount][];
           this.offsetsY = new short[this.layerCount][];
           this.params1 = new byte[this.layerCount][];
           this.params2 = new byte[this.layerCount][];
           this.params3 = new byte[this.layerCount][];
           this.partCounts = new byte[this.layerCount];
           
           // read layers for this map part
           for (int a = 0; a < this.layerCount; a++)
           {
               // Also a signed byte, so at most 127 parts per layer. Each part takes 7 bytes: two
               // shorts and three bytes.
               this.partCounts[a] = dis.readByte();
                
               this.offsetsX[a] = new short[this.partCounts[a]];
               this.offsetsY[a] = new short[this.partCounts[a]];

               this.params1[a] = new byte[this.partCounts[a]];
               this.params2[a] = new byte[this.partCounts[a]];
               this.params3[a] = new byte[this.partCounts[a]];

               // read parts for this layer
               for (int b = 0; b < this.partCounts[a]; b++)
               {
                   this.offsetsX[a][b] = dis.readShort();
                   this.offsetsY[a][b] = dis.readShort();

                   this.params1[a][b] = dis.readByte();
                   this.params2[a][b] = dis.readByte();
                   this.params3[a][b] = dis.readByte();
               }
           }

           // The reserved bytes are not read from the stream.
           this.reserved1 = 0;
           this.reserved2 = 0;

        }
        catch (IOException e)
        {
            // If the stream ends early, this is only logged, and the header is left partly filled
            // with the arrays already allocated.
            e.printStackTrace();
        }
   }
}
