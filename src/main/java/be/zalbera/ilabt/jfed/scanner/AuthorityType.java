package be.zalbera.ilabt.jfed.scanner;

/**
 * The kind of aggregate manager software. The name is also the server type of a scanned server and
 * is matched case-insensitively with the geni_am_type of a GetVersion reply.
 */
public enum AuthorityType {
    EMULAB, SFAWRAP, FOAM, ORCA
}
