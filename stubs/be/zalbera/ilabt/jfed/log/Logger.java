// Stand-in for the maker's client library: the call log that records the library's API calls.
// The scanner only stores and passes it on, so it has no members here.
package be.zalbera.ilabt.jfed.log;

public interface Logger {
}
