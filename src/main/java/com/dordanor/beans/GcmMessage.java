/*
 * Represents an incoming push message built from a JSON text and an optional collapse key. The
 * constructor sets the message type from the key when it is present, then copies the id, id2 and
 * data members of the JSON object into fields as strings.
 */
package com.dordanor.beans;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dordanor.Constants;
import com.dordanor.enums.GcmMessageType;

public class GcmMessage implements java.io.Serializable {
	private String id;
	private String id2;
	private String data;
	private GcmMessageType messageType;

	public String getData() {
		return data;
	}
	public void setData(final String data) {
		this.data = data;
	}
	public String getId() {
		return id;
	}
	public void setId(final String id) {
		this.id = id;
	}
	public String getId2() {
		return id2;
	}
	public void setId2(final String id) {
		this.id2 = id;
	}
	public GcmMessageType getMessageType() {
		return messageType;
	}
	public void setMessageType(final GcmMessageType messageType) {
		this.messageType = messageType;
	}
	public GcmMessage(final String data, final String collapseKey) {
		if (collapseKey != null) {
			this.setMessageType(GcmMessageType.get(collapseKey));
		}
		// Any failure here is swallowed, such as text that is not a JSON object or a member that
		// is not a plain value. Fields read before the failure stay set, and the rest stay null.
		try {
			final JsonParser parser = new JsonParser();
        	final JsonObject job = (JsonObject) parser.parse(data);
            if (job.has("id")) { //$NON-NLS-1$
				this.setId(job.get("id").getAsString()); //$NON-NLS-1$
			}
            if (job.has("id2")) { //$NON-NLS-1$
				this.setId2(job.get("id2").getAsString()); //$NON-NLS-1$
			}
            if (job.has("data")) { //$NON-NLS-1$
				this.setData(job.get("data").getAsString()); //$NON-NLS-1$
			}
		} catch (Exception ex) {
			// The error is logged only when this flag is on; otherwise it passes silently.
			if (Constants.THROW_CAUGHT_EXCEPTIONS) {
				Log.e("GRAND ST ERROR", ex.getMessage(), ex);  //$NON-NLS-1$
			}
		}

	}
}
