package javax.microedition.security;

/**
 * Certificate of a secure connection, as returned by SecurityInfo.getCertificate().
 */
public interface Certificate {
}
