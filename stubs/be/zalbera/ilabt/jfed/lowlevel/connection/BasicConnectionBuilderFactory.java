// Stand-in for the maker's client library: makes connection builders.
package be.zalbera.ilabt.jfed.lowlevel.connection;

public class BasicConnectionBuilderFactory {
    public ConnectionBuilder createConnectionBuilder() {
        return new ConnectionBuilder();
    }
}
