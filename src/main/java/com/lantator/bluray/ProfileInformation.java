/*
 * Turns two benchmark scores into profile levels from RESULT_LOW to RESULT_HIGH. The rendering
 * level can be overwritten later, and the name and code arrays hold a fourth entry beyond those
 * three levels.
 */
package com.lantator.bluray;

public class ProfileInformation {

	public static final int RESULT_HIGH = 2;
	public static final int RESULT_MEDIUM = 1;
	public static final int RESULT_LOW = 0;
	
	public static final String[] PROFILE_NAMES = new String[] { "Low", "Medium", "High", "Very Low" };
	public static final String[] PROFILE_CODES = new String[] { "low", "medium", "high", "vlow" };
	
	private int processingProfile;
	private int renderingProfile;
	public int bestRenderPath;
	
	public ProfileInformation(int processingBench, int drawingBench) {
		
		// Linear scale capped at RESULT_HIGH, e.g. 7500 gives 1 and anything at or above 15000
		// gives 2; the cast truncates toward zero.
		processingProfile = (int)Math.min(RESULT_HIGH, (float)processingBench / 15000f * 2f);
		// Same scale with a 3000 ceiling, e.g. 1500 gives 1 and 2999 gives 1, since 1.999
		// truncates.
		renderingProfile = (int)Math.min(RESULT_HIGH, (float)drawingBench / 3000f * 2f);
	}

	public int getProcessingProfile() {
		return processingProfile;
	}

	public int getRenderingProfile() {
		return renderingProfile;
	}

	public void setRenderingProfile(int renderingProfile) {
		this.renderingProfile = renderingProfile;
	}

}
