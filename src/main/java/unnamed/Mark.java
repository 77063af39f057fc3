package unnamed;

/**
 * Map marker read from the map stream: an id (an enemy kind), its health and five damage values.
 */
public final class Mark
{
  public byte   id;
  public byte[] values = new byte[5];
  public byte   health;
}
