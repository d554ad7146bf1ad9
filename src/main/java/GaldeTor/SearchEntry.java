/*
 * Holds one URL string, fixed at construction and never checked.
 */
package GaldeTor;

/**
 * A referral URL returned by a search.
 */
public class SearchEntry
{
  private final String url;

  public SearchEntry(String url)
  {
    this.url = url;
  }

  public String getUrl()
  {
    return url;
  }
}
