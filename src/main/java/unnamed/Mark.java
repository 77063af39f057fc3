package unnamed;

/**
 * Map marker read from the map stream: an id, a kind byte and five raw value bytes.
 */
public final class Mark
{
  public byte   id;
  public byte[] values = new byte[5];
  public byte   kind;
}
