/*
 * Holds the ten most recent download and upload speed samples in two capped, synchronized lists.
 * Each list starts with ten zeros, so readers get ten values from the start. The getters return
 * array copies with the newest sample last.
 */
package com.zalritec.ism.traffic;

import java.util.Collections;
import java.util.List;

public final class SpeedSamples
{
	private List<Integer> downloadSamples;
	private List<Integer> uploadSamples;
	
	public SpeedSamples()
	{
		this.downloadSamples = Collections.synchronizedList(new BoundedIntList());
		this.uploadSamples = Collections.synchronizedList(new BoundedIntList());

		for (int i = 0; i < 10; i++) {
			this.addDownloadSample(0);
			this.addUploadSample(0);
		}
	}

    public final void addDownloadSample(final int downloadSpeed) {
        this.downloadSamples.add(new Integer(downloadSpeed));
    }

	public final Integer[] getDownloadSamples() {
		return this.downloadSamples.toArray(new Integer[0]);
	}
    
    public final void addUploadSample(final int uploadSpeed) {
        this.uploadSamples.add(new Integer(uploadSpeed));
    }
	public final Integer[] getUploadSamples() {
		return this.uploadSamples.toArray(new Integer[0]);
	}
    

}
