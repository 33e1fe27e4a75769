/*
 * Plays a video in a VideoView that is the fragment's whole view. The uri and the completion
 * listener are set once in onActivityCreated. Playback starts on every onResume and pauses on
 * every onPause, so it follows the fragment's visible lifecycle.
 */
package com.selbero.azimov.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.selbero.azimov.R;

/**
 * Plays the video whose uri is the argument {@link #KEY_URL}. Its activity must implement
 * {@link MediaPlayer.OnCompletionListener}, which is called when the video ends (or, after a
 * playback error, when the user closes the error dialog).
 */
public class VideoPlayer_F extends Azimov_F {

	public static final String KEY_URL = "com.selbero.azimov.model.Constants.KEY_URL";

	private VideoView mVideoView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout's root must be a VideoView, or this cast throws ClassCastException.
		mVideoView = (VideoView) inflater.inflate(R.layout.videoplayer, container, false);
		return mVideoView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The activity is cast without a check, so it must implement OnCompletionListener before
		// this runs.
		mVideoView.setOnCompletionListener((MediaPlayer.OnCompletionListener) getActivity());
		// KEY_URL must be set; the value is parsed as it stands, so it must be a full uri string.
		mVideoView.setVideoURI(Uri.parse(getArguments().getString(KEY_URL)));
	}

	/**
	 * Starts on every resume: the view drops its player when its surface goes away.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// onResume comes after onActivityCreated, so the uri is already set when start is first
		// called.
		mVideoView.start();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with start in onResume.
		mVideoView.pause();
	}
}
