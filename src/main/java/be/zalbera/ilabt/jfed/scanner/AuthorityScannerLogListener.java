package be.zalbera.ilabt.jfed.scanner;

/**
 * Receives each log line of a scan while it runs.
 */
public interface AuthorityScannerLogListener {
    void onLogLine(String logLine);
}
