/*
 * Filters a list of T items, returning the ones kept.
 */
package app.filter;

import java.util.List;

public interface MediaFilter<T>  {

     List<T> filter(List<T>list);
}
