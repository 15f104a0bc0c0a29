/*
 * Rewrites outgoing SOAP faults so that users without the "canReceiveDetailedErrors" capability
 * receive protected errors. This only happens when the secure error option is configured.
 * invokeImpl skips the work if the message context, its fault or the generated envelope or header
 * is missing, or if the context has already responded. It also skips faults whose CAM error code
 * is camAuthUserRecoverable. For the remaining faults it reads the request envelope, looks for a
 * particular search-path message in viewer run requests, and passes the body fault to
 * CAFProtector.doSecureError. Exceptions from the whole flow go to
 * CAFExceptionUtilities.handleException.
 */
package com.norbevia.caf;

import com.norbevia.caf.cache.CAFACLCapabilityCache;
import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.common.CAFUtil;
import com.norbevia.caf.config.CAFConfig;
import com.norbevia.caf.logging.CAFLog;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.BiBusHeader;
import com.norbevia.pogo.pdk.common.BodyFault;
import com.norbevia.pogo.pdk.common.BodyFaultDetail;
import com.norbevia.pogo.pdk.common.BodyFaultException;
import com.norbevia.pogo.pdk.common.BodyFaultMessage;
import com.norbevia.pogo.pdk.common.Cam;
import com.norbevia.pogo.pdk.common.CamException;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CAFSecureErrorHandler extends BasicHandler {

    static final String CAM_AUTH_USER_RECOVERABLE = "camAuthUserRecoverable";

    public CAFSecureErrorHandler() {
	super(null);
    };

    /**
     * A CAFException raised during the check is logged and turned into false, so callers see "no
     * capability" instead of an error. The passport is masked in that trace.
     */
    public static boolean canReceiveDetailedErrors(String passport)
	    throws CAFException {
	try {
	    if (passport == null) {
		throw new CAFFirewallException(CAFFirewallException.PASSPORT_REQUIRED);
	    }
	    boolean res = CAFACLCapabilityCache.staticCheckCapability(passport,
		    "canReceiveDetailedErrors", false);

	    CAFLog.trace("CAFSecureErrorHandler - capability check",
		    "canReceiveDetailedErrors", String.valueOf(res),
		    CAFLog.DEBUG);
	    return res;
	} catch (CAFException e) {
	    CAFLog.trace("check for canReceivedDetailedErros failed",
		    "passport", (passport == null) ? null : "<hidden>", "exception",
		    e.getTraceInformation(), CAFLog.DEBUG);
	    return false;
	}

    }

    /**
     * A missing request envelope counts as lacking the capability.
     */
    public static boolean canReceiveDetailedErrors(BIBusEnvelope env)
	    throws CAFException {
	if (env == null) {
	    CAFLog.warn("secure error - null request envelope");
	    return false;
	}

	return CAFUtil.getUserCapabilty(env, "canReceiveDetailedErrors");
    }

    public void invokeImpl(MessageContext mc) throws PogoException {

	try {
	    if (CAFConfig.m_secureError) {
		// Set by each guard that stops processing, so that "secure error skipped" is logged
		// exactly once at the end.
		boolean done = false;
		if (mc == null) {
		    CAFLog.warn("secure error - null message context");
		    done = true;

		} else if (mc.hasResponded()) {
		    CAFLog.warn("secure error - message context is mark has responded");
		    done = true;

		} else if (mc.getFault() == null) {
		    CAFLog.warn("secure error - null fault");
		    done = true;

		}

		if (done == false) {
		    boolean logonFault = false;
		    SOAPEnvelope env = mc.getFault().generateEnvelope();
		    if (env == null) {
			CAFLog.warn("secure error - null envelope");
			done = true;

		    } else {
			BiBusHeader header = env.getBiBusHeader();
			if (header == null) {
			    CAFLog.warn("secure error - null header");
			    done = true;
			} else {
			    Cam cam = header.getCam();
			    CamException camException = (cam == null) ? null : cam.getException();
			    String errorCodeString = (camException == null) ? null : camException
				    .getErrorCodeString();
			    if ((errorCodeString != null)
				    && (errorCodeString.length() != 0)) {
				// A recoverable authentication fault is left unchanged, and the detail-error
				// rewriting below is skipped for it.
				if (CAM_AUTH_USER_RECOVERABLE
					.equals(errorCodeString)) {
				    logonFault = true;
				}

				if (CAFLog.isTracingEnabled) {
				    CAFLog.trace(
					    "CAFSecureErrorHandler - cam exception",
					    "error code", errorCodeString,
					    "logon fault",
					    String.valueOf(logonFault),
					    CAFLog.DEBUG);
				}
			    }
			}
		    }

		    if (done == false && logonFault == false) {

			BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc
				.getProperty("request.envelope");
			if (requestEnvelope == null) {
			    CAFLog.warn("secure error - null request envelope");
			    done = true;

			} else {

			    String b_actionInput = requestEnvelope
				    .getFormValue("b_action");

			    String ui_actionInput = requestEnvelope
				    .getFormValue("ui.action");

			    BodyFault bodyFault = env.getBodyFault();
			    boolean defect251099 = false;
			    // Only a configured value of 2 makes a found CM-REQ-4158 message force the rewrite
			    // for users who hold the detail-error capability.
			    int enable251099MsgHiding = CAFConfig.m_spoofFixEnabled;
			    // look for a CM-REQ-4158 message in cmInvalidSearchPath faults of a viewer run request
			    if (b_actionInput != null
				    && ui_actionInput != null) {
				// The search only applies when b_action is norbeviaViewer and ui.action is run,
				// both compared ignoring case. It looks at cmInvalidSearchPath exceptions that
				// carry more than one message, and it stops at the first message starting with
				// "CM-REQ-4158".
				if (b_actionInput
					.compareToIgnoreCase("norbeviaViewer") == 0
					&& ui_actionInput
						.compareToIgnoreCase("run") == 0) {
				    BodyFaultDetail faultDetail = bodyFault
					    .getDetail();
				    List<BodyFaultException> exceptions = faultDetail
					    .getExceptions();
				    Iterator<BodyFaultException> it = exceptions
					    .iterator();
				    while (it.hasNext()) {
					BodyFaultException exception = it
						.next();
					String errorCode = exception
						.getErrorCode();
					if (errorCode != null) {
					    if (errorCode
						    .compareToIgnoreCase("cmInvalidSearchPath") == 0) {
						List<BodyFaultMessage> messages = exception
							.getMessages();
						if (messages.size() > 1) {
						    Iterator<BodyFaultMessage> messageIt = messages
							    .iterator();
						    while (messageIt.hasNext()) {
							BodyFaultMessage faultMessage = messageIt
								.next();
							String messageString = faultMessage
								.getMessageString();
							if (messageString
								.startsWith("CM-REQ-4158")) {
							    defect251099 = true;
							    break;
							}
						    }
						}
					    }
					}
				    }
				}
			    }

			    boolean userHasDetailErrorCapability = CAFSecureErrorHandler
				    .canReceiveDetailedErrors(requestEnvelope);
			    // The fault is rewritten when the user lacks the capability, or when the
			    // CM-REQ-4158 message was found and the config value is 2. Both flags are passed
			    // on, so doSecureError can tell which case applies.
			    if ((userHasDetailErrorCapability == false)
				    || (((defect251099) && (enable251099MsgHiding == 2)))) {

				if (CAFLog.isTracingEnabled) {
				    CAFLog.trace(
					    "CAFSecureErrorHandler - before fault processing",
					    "fault",
					    ((bodyFault == null) ? null
						    : bodyFault.asXML()),
					    CAFLog.DEBUG);
				}

				CAFProtector.doSecureError(bodyFault,
					(Locale) mc.getProperty("locale"),
					userHasDetailErrorCapability,
					defect251099);

				if (CAFLog.isTracingEnabled) {
				    CAFLog.trace(
					    "CAFSecureErrorHandler - after fault processing",
					    "fault",
					    ((bodyFault == null) ? null
						    : bodyFault.asXML()),
					    CAFLog.DEBUG);
				}
			    }
			}
		    }
		}
		if (done) {
		    CAFLog.warn("secure error skipped");
		}
	    }
	} catch (Exception e) {
	    CAFExceptionUtilities.handleException(e, CAFFirewallException.SECURE_LOG_HANDLER_FAILED);
	}
    }
}
