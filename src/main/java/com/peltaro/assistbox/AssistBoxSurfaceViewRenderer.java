/*
 * WebRTC SurfaceViewRenderer that also carries a participant id plus audioStream and videoStream
 * flags, all set and read through plain accessors. It adds no rendering behaviour: both
 * constructors pass straight to the parent, and the fields stay 0 and false until set.
 */
package com.peltaro.assistbox;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

public class AssistBoxSurfaceViewRenderer extends SurfaceViewRenderer {
	private int participantId;
	private boolean audioStream;
	private boolean videoStream;
	
	public AssistBoxSurfaceViewRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AssistBoxSurfaceViewRenderer(Context context) {
		super(context);
	}

	public int getParticipantId() {
		return participantId;
	}

	public void setParticipantId(int participantId) {
		this.participantId = participantId;
	}

	public boolean isAudioStream() {
		return audioStream;
	}

	public void setAudioStream(boolean audioStream) {
		this.audioStream = audioStream;
	}

	public boolean isVideoStream() {
		return videoStream;
	}

	public void setVideoStream(boolean videoStream) {
		this.videoStream = videoStream;
	}

}
