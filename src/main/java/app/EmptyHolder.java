package app;

/**
 * Has no members; Game's resource loaders use its class to open the packs as resources.
 */
final class EmptyHolder
{
}
