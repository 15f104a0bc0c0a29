/* Stand-in for the dispatcher request framework's SOAP fault: the envelope that carries it. */
package com.norbevia.pogo.bibus;

import com.norbevia.pogo.pdk.SOAPEnvelope;

public class SoapFaultException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient SOAPEnvelope envelope;

    public SoapFaultException(SOAPEnvelope envelope) {
        super(envelope.getBodyFault() == null ? "SOAP fault" : envelope.getBodyFault().asXML());
        this.envelope = envelope;
    }

    public SOAPEnvelope generateEnvelope() {
        return envelope;
    }

    public String getDetail() {
        return getMessage();
    }
}
