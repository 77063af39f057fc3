package unnamed;

public final class Point
{
  public short posX;
  public short posY;
  public byte  side;

  public Point() {
    this.posY = (this.posX = 0);
    this.side = 0;
  }

  /**
   * Both coordinates are truncated to short, so values outside the short range wrap.
   */
  public Point(int x, int y) {
    this.posX = (short) x;
    this.posY = (short) y;
    this.side = 0;
  }

  public Point(Point copy) {
    this.posX = copy.posX;
    this.posY = copy.posY;
    this.side = copy.side;
  }


  /**
   * Compares the other point against a box around this point.
   * @param other point to test.
   * @param radiusX half width of the box.
   * @param radiusY half height of the box.
   * @return -1 if the special x test on radiusY holds, 0 if the other point lies inside the box, 1 otherwise.
   */
  public final byte getOverlap(Point other, int radiusX, int radiusY) {
    // This test passes only when radiusY is 1 or less, since it needs other.posX both at most and
    // at least this.posX shifted by radiusY-1. For radiusY 1 it means equal x.
    if ((other.posX + radiusY - 1 <= this.posX) && (other.posX - (radiusY - 1) >= this.posX))
      return -1;
    // The bounds are inclusive, so the box is 2*radius+1 units wide on each axis.
    if ((other.posX <= this.posX + radiusX) && (other.posX >= this.posX - radiusX) && (other.posY <= this.posY + radiusY) && (other.posY >= this.posY - radiusY))
      return 0;
    return 1;
  }

  public final String toString() {
    return new StringBuffer().append("X ").append(this.posX).append(" Y ").append(this.posY).toString();
  }
}
