// Stand-in for the maker's com.jalmedex.utils.api.IDisposable (the maker's library cannot be had).
package com.jalmedex.utils.api;

/**
 * Something that holds resources to release when it is no longer used.
 */
public interface IDisposable
{
  void dispose();
}
