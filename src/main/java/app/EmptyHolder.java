package app;

/**
 * Has no members and is not referenced by the other classes shown.
 */
final class EmptyHolder
{
}
