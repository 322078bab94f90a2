/*
 * Declares a signing contract. update takes a document, stylesheet bytes and an output length, and
 * transform runs with an XML Transformer and reports through a Callback. transform may fail with
 * I/O, key, algorithm, certificate, marshalling, XML-signature or transform exceptions.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

interface Signer {
    void update(Namespace document, byte[] stylesheet, int outputLength);
    void transform(Transformer transformer, Callback callback) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException, MarshalException, XMLSignatureException, TransformerException;
}
