package com.pellania.audio;

public class RawAudioInfo {
	public int estimatedNumSamples;
	public int nChannels; //mono/stereo
	public int sampleRate; //muestras por segundo ej. 44100
	public int bytesPerSample; //1, 2, 4 (8bits bytes, 16bits bytes, 32bits bytes)
	public int realFrameSize;
	public int frameSize; //1024

	public RawAudioInfo(int estimatedNumSamples, int nChannels, int sampleRate, int bytesPerSample, int realFrameSize) {
		this.estimatedNumSamples = estimatedNumSamples;
		this.nChannels = nChannels;
		this.sampleRate = sampleRate;
		this.bytesPerSample = bytesPerSample;
		this.realFrameSize = realFrameSize;
		this.frameSize = 1024;
	}
	
	public int getTotalBytes() {
		// For example, 1,000,000 samples × 2 channels × 2 bytes gives 4,000,000.
		return (this.estimatedNumSamples*this.nChannels*this.bytesPerSample);
	}
	
	public int getRecommendedPlayerBufferSize(int bufferSize) {
		// For a stereo buffer of 10000 bytes, frames are 4 bytes and 2500 frames round up to 3072,
		// which returns 12288. Exact multiples and 0 stay unchanged.
		int frameByteSize = this.nChannels * 2;
		int nFrames = bufferSize / frameByteSize;

		// round the frame count up to a multiple of frameSize
		if (nFrames % this.frameSize != 0)
			nFrames = (nFrames/this.frameSize)*this.frameSize + this.frameSize;

		return nFrames*frameByteSize;
	}
}
