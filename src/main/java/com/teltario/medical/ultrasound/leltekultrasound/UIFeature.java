/*
 * Turns a numeric probe id into probe-type flags, and a pair of part/preset ids into exam and
 * screen-layout flags, which callers read through the boolean getters. setProbeType runs from the
 * constructor and may run again for another probe. The two id setters each store one value and
 * then rerun setFeature with both stored values, so they can be called in either order. Until the
 * other setter has run, its id is still 0. setFeature also writes the static
 * ScreenSplitHelper.mFolderType, and getMiTi uses the probe flags and the ocular flag to pick
 * which MI/TI table to format.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

import com.teltario.medical.ultrasound.leltekultrasound.helper.ScreenSplitHelper;

public class UIFeature {
	private int mDefpart_idx;
	
	private int preset_partid;
	
	/**
	 * The constructor passes its id straight to setProbeType, so this initial value is replaced
	 * before any getter can read it.
	 */
	private int probeId = 0x47;
	
    private boolean isLinear = false;
    
    private boolean isLinear_501 = false;
    
    private boolean isLinear_51 = false;
    
    private boolean isConvex = false;
    
    private boolean isConvexTHI = false;
    
    private boolean isMicroConvex = false;
    
    private boolean isMicroConvexTHISL = false;
    
    private boolean isMicroConvexTHI = false;
    
    private boolean isPhaseArray = false;
    
    private boolean isEndo = false;
    
    private boolean isVeterinaryUse = false;
    
    private boolean isNeedleEnhanceUse = false;
    
    private boolean isMultiFocus = false;
    
    private boolean isBladderMeasure = false;

    private boolean isSplitScreen = false;
    
    private boolean isOBMidLate = false;
    
    private boolean isOBEarly = false;
    
    private boolean isCardiac = false;
    
    private boolean isMSK = false;
    
    private boolean isRenal = false;
    
    private boolean isCarotid = false;
    
    private boolean isPeripheralVessels = false;
    
    private boolean isOcular = false;

    private boolean mIsNormalDualScreen = false;
    
    /**
     * getMiTi indexes these tables by its mode argument. The six-entry tables accept 0 to 5. The
     * 501 and 5+1 tables have a seventh entry, index 6, which is used only for the ocular case.
     */
    private final float[] Ti_Linear = {0.56f, 0.56f, 0.61f, 0.49f, 0.61f, 0.56f};
    private final float[] Mi_Linear = {0.54f,  0.54f, 0.54f, 0.67f, 0.54f,  0.54f};
    
    //Linear 501
    private final float[] Ti_Linear_501 = {0.27f, 0.16f, 0.14f, 0.16f,
    		0.14f, 0.31f, 0.08f};
    private final float[] Mi_Linear_501 = {0.60f, 1.04f, 0.67f, 0.86f,
    		0.67f, 1.49f, 0.18f};
    
    //Linear 5+1
    private final float[] Ti_Linear_51 = {0.18f, 0.11f, 0.08f, 0.80f,
    		0.08f, 0.31f, 0.08f};
    private final float[] Mi_Linear_51 = {0.57f, 0.80f, 0.51f, 1.21f,
    		0.51f, 1.22f, 0.18f};
    
    private final float[] Ti_Convex = {0.60f, 0.60f, 0.71f, 0.72f, 0.71f, 0.60f};
    private final float[] Mi_Convex = {0.42f, 0.42f, 0.42f, 1.09f, 0.42f, 0.42f};
    private final float[] Mi_ConvexTHI = {0.79f, 0.76f, 0.46f, 0.76f, 0.46f, 0.79f};
    private final float[] Ti_ConvexTHI = {0.70f, 0.044f, 1.06f, 2.24f, 1.06f, 0.70f}; 

    private final float[] Mi_Endo = {0.34f, 0.70f, 0.33f, 0.61f, 0.33f, 0.34f};
    private final float[] Ti_Endo = {0.59f, 0.005f, 0.70f, 0.20f, 0.70f, 0.59f};

    private final float[] Mi_MicroConvex = {0.37f, 0.69f, 0.33f, 0.91f, 0.33f, 0.37f};
    private final float[] Ti_MicroConvex = {0.59f, 0.005f, 0.70f, 0.42f, 0.70f, 0.59f};

    private final float[] Mi_PhaseArray = {0.72f, 0.39f, 0.65f, 0.41f, 0.65f, 0.72f};
    private final float[] Ti_PhaseArray = {0.34f, 0.011f, 0.49f, 0.82f, 0.49f, 0.34f};

    private final float[] Mi_MicroConvexTHI = {1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f};
    private final float[] Ti_MicroConvexTHI = {0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f};
	
	
	public UIFeature(int id){
		setProbeType(id);
	}

	/** Recomputes the probe-type flags for another probe id, as the constructor sets them. */
	public void setProbeType(int id){
		this.probeId = id;
		// Every probe flag that this method can set is cleared first. Without this, switching from
		// 0x501 to 0x47 would leave isLinear and isLinear_501 true alongside isConvex.
		isLinear = isLinear_501 = isLinear_51 = isConvex = isConvexTHI = isMicroConvex = false;
		isMicroConvexTHISL = isPhaseArray = isEndo = isVeterinaryUse = isNeedleEnhanceUse = isMultiFocus = false;
		// The linear list is checked separately from the variant tests. For example, 0x8049 sets
		// only isLinear here and is marked veterinary further down, while 0x501 also sets
		// isLinear_501.
		if(probeId == 0x48 || probeId == 0x49 || probeId == 0x501 || probeId == 0x149
				|| probeId == 0x8049 || probeId == 0x51){//linear, 0x8049:vet
			isLinear = true;
			
			if(probeId == 0x501){
				isLinear_501 = true;
				
			}else if(probeId == 0x51){
				isLinear_51 = true;
				
			}
		}
		if(probeId == 0x47 || probeId == 0x147){//convex
			isConvex = true;
		}
		// 0x147 is in both the convex and convex THI lists, so both flags become true. In getMiTi
		// the THI branch comes before the fallback, so 0x147 gets the ConvexTHI tables.
		if(probeId == 0x43 || probeId == 0x42 || probeId == 0x441 || probeId == 0x8043 || probeId == 0x8042 
				|| probeId == 0x439 || probeId == 0x147){//convex HI
			isConvexTHI = true;
		}
		if(probeId == 0x46 || probeId == 0x8046 || probeId == 0x146){//microconvex,0x8046:vet
			isMicroConvex = true;
		}
		if(probeId == 0x45){//microconvex THI + SL
			isMicroConvexTHISL = true;
		}
		if(probeId == 0x21 || probeId == 0x22 || probeId == 0x23 || probeId == 0x123||probeId ==0x8023){//phased array
			isPhaseArray = true;
		}
		if(probeId == 0x57 || probeId == 0x157|| probeId == 0x8057){//endo
			isEndo = true;
		}
		// The veterinary flag is set on top of a type flag. Each id listed here also appears in
		// one of the type lists above, for example 0x8023 with phased array.
		if(probeId == 0x8049 || probeId == 0x8043 || probeId == 0x8042 || probeId == 0x8046 || probeId == 0x8023
				|| probeId == 0x8057){
			isVeterinaryUse = true;
		}
		// Needle enhancement and multi-focus do not depend on the type flags. 0x149 sets isLinear,
		// isNeedleEnhanceUse and isMultiFocus together.
		if(probeId == 0x501 || probeId == 0x49 || probeId == 0x149){
			isNeedleEnhanceUse = true;
		}
		if(probeId == 0x149){
			isMultiFocus = true;
		}
		
	}
	
	/**
	 * Stores the preset id and recomputes all exam flags, using the part index stored earlier (0
	 * if it was never set).
	 */
	public void setId_PresetPartID(int id){
		this.preset_partid = id;
		setFeature(mDefpart_idx,preset_partid);
		
	}
	
	/**
	 * Stores the part index and recomputes all exam flags, using the preset id stored earlier (0
	 * if it was never set).
	 */
	public void setId_DefPartIdx(int id){
		this.mDefpart_idx = id;
		setFeature(mDefpart_idx,preset_partid);
		
	}
	
	/**
	 * Each flag is cleared and then set if either argument equals one of its listed ids, so an id
	 * counts the same whether it arrives as the part index or as the preset. Because every group
	 * is recomputed on each call, nothing from an earlier pair of ids is kept.
	 */
	public void setFeature(int defpart_idx, int presetID){
		//bladder
		isBladderMeasure = false;
		if(presetID == 0x10bb || presetID == 0x12af || presetID == 0x111f 
				 || presetID == 0x1183 || presetID == 0x39bf
				 || defpart_idx == 0x10bb || defpart_idx == 0x12af || defpart_idx == 0x111f 
				 || defpart_idx == 0x1183 || defpart_idx == 0x39bf){
			isBladderMeasure = true;
		}
		//splitscreen
		isSplitScreen = false;
		if(presetID == 0x1378 || presetID == 0x1314 || presetID == 0x13dc 
				 || presetID == 0x1440 || presetID == 0x3a88
				 || defpart_idx == 0x1378 || defpart_idx == 0x1314 || defpart_idx == 0x13dc 
				 || defpart_idx == 0x1440 || defpart_idx == 0x3a88){
			isSplitScreen = true;
		}
		//normal Dual (multi screen)
		mIsNormalDualScreen = false;
		// Normal dual screen is the complement of the two special layouts. For example, presetID
		// 0x1378 sets isSplitScreen, which makes this false and sets mFolderType to 0. An id in
		// neither list, such as 0, leaves it true and sets mFolderType to 1.
		if(!(isBladderMeasure || isSplitScreen)){
			mIsNormalDualScreen = true;
		}
		//Screen Split Splitter
		if(mIsNormalDualScreen){
			// mFolderType is a static field, so every reader of ScreenSplitHelper sees the value
			// from the most recent setFeature call on any UIFeature instance.
			ScreenSplitHelper.mFolderType = 1;
		}else{
			ScreenSplitHelper.mFolderType = 0;
		}
		
		//OB Mid Late
		isOBMidLate = false;
		// The OB, cardiac, MSK, renal, carotid, vessel and ocular groups below follow the same
		// clear-then-match pattern and do not affect mFolderType.
		if(defpart_idx == 0x1262 || defpart_idx == 0x106e 
				 || defpart_idx == 0x10d2 || defpart_idx == 0x1136 
				 || defpart_idx == 0x3972 || defpart_idx == 0x3012
				 || presetID == 0x1262 || presetID == 0x106e 
				 || presetID == 0x10d2 || presetID == 0x1136 
				 || presetID == 0x3972 || presetID == 0x3012 ){
			isOBMidLate = true;
		}
		
		//OB Early
		isOBEarly = false;
		if(defpart_idx == 0x1264 || defpart_idx == 0x1070 
				 || defpart_idx == 0x10d4 || defpart_idx == 0x1138 
				 || defpart_idx == 0x3974 || defpart_idx == 0x1645 
				 || defpart_idx == 0xc4b50 || defpart_idx == 0x3d55
				 || presetID == 0x1264 || presetID == 0x1070 
				 || presetID == 0x10d4 || presetID == 0x1138 
				 || presetID == 0x3974 || presetID == 0x1645 
				 || presetID == 0xc4b50 || presetID == 0x3d55 ){
			isOBEarly = true;
		}
		
		
		//Cardiac
		isCardiac = false;
		if(defpart_idx == 0x838 || defpart_idx == 0x89c 
				 || defpart_idx == 0x900 || defpart_idx == 0x1198
				 || defpart_idx == 0xc3e06 || defpart_idx == 0x3010 
				 || presetID == 0x838 || presetID == 0x89c 
				 || presetID == 0x900 || presetID == 0x1198
				 || presetID == 0xc3e06 || presetID == 0x3010){
			isCardiac = true;
		}
		
		//MSK
		isMSK = false;
		if(defpart_idx == 0x12cf || defpart_idx == 0x1333 
				 || defpart_idx == 0x1397 || defpart_idx == 0x13fb
				 || defpart_idx == 0x3a43 || presetID == 0x12cf 
				 || presetID == 0x1333 || presetID == 0x1397 
				 || presetID == 0x13fb || presetID == 0x3a43){
			isMSK = true;
		}
		
		//Renal
		isRenal = false;
		if(defpart_idx == 0x106b || defpart_idx == 0x10cf 
				 || defpart_idx == 0x1133 || defpart_idx == 0x125f
				 || defpart_idx == 0x396f || presetID == 0x106b 
				 || presetID == 0x10cf || presetID == 0x1133 
				 || presetID == 0x125f || presetID == 0x396f){
			isRenal = true;
		}
		
		//Carotid
		isCarotid = false;
		if(defpart_idx == 0x12d1 || defpart_idx == 0x1335 
				 || defpart_idx == 0x1399 || defpart_idx == 0x13fd
				 || defpart_idx == 0x3a45 || presetID == 0x12d1 
				 || presetID == 0x1335 || presetID == 0x1399 
				 || presetID == 0x13fd || presetID == 0x3a45){
			isCarotid = true;
		}
		
		
		//PeripheralVessels
		isPeripheralVessels = false;
		if(defpart_idx == 0x12cb || defpart_idx == 0x132f 
				 || defpart_idx == 0x1393 || defpart_idx == 0x13f7
				 || defpart_idx == 0x3a3f || presetID == 0x12cb 
				 || presetID == 0x132f || presetID == 0x1393 
				 || presetID == 0x13f7 || presetID == 0x3a3f){
			isPeripheralVessels = true;
		}
		
		//Ocular
		isOcular = false;
		// isOcular matters in getMiTi, where it switches the 501 and 5+1 linear probes to the
		// seventh table entry.
		if(defpart_idx == 0x139c || presetID == 0x139c 
				 || defpart_idx == 0x1400 || presetID == 0x1400){
			isOcular = true;
		}
		
	}
	
	public int getUIDefPartIdx(){
		return mDefpart_idx;
	}
	
	public int getUIPresetID(){		
		return preset_partid;
	}

    public boolean isLinear(){
    	return isLinear;
    }
    public boolean isLinear_501(){
    	return isLinear_501;
    }
    public boolean isLinear_51(){
    	return isLinear_51;
    }
    public boolean isConvex(){
    	return isConvex;
    }
    public boolean isConvexTHI(){
    	return isConvexTHI;
    }
    public boolean isMicroConvex(){
    	return isMicroConvex;
    }
    public boolean isMicroConvexTHISL(){
    	return isMicroConvexTHISL;
    }
    public boolean isPhaseArray(){
    	return isPhaseArray;
    }
    public boolean isEndo(){
    	return isEndo;
    }
    public boolean isVeterinaryUse(){
    	return isVeterinaryUse;
    }
    public boolean isNeedleEnhanceUse(){
    	return isNeedleEnhanceUse;
    }
    public boolean isMultiFocus(){
    	return isMultiFocus;
    }
    
    public boolean isBladderMeasure(){
    	return isBladderMeasure;
    }
    
    public boolean isSplitScreen(){
    	return isSplitScreen;
    }
    public boolean isNormalDualScreen(){
    	return mIsNormalDualScreen;
    }
    public boolean isOBMidLate(){
    	return isOBMidLate;
    }
    public boolean isOBEarly(){
    	return isOBEarly;
    }
    public boolean isCardiac(){
    	return isCardiac;
    }
    public boolean isMSK(){
    	return isMSK;
    }
    public boolean isRenal(){
    	return isRenal;
    }
    public boolean isCarotid(){
    	return isCarotid;
    }
    public boolean isPeripheralVessels(){
    	return isPeripheralVessels;
    }
    public boolean isOcular(){
    	return isOcular;
    }
    
    /**
     * Writes the MI value into str_MiTi[0] and the TI value into str_MiTi[1], so the caller must
     * pass an array of at least two elements. The probe flags are tested in a fixed order, and the
     * first match wins. Each value is converted by string concatenation, so 0.60f is written as
     * "0.6".
     */
    public void getMiTi(int mode, String[] str_MiTi){
		if(isLinear()){
			// The generic linear values are written first and are overwritten only when the probe
			// is the 501 or 5+1 variant. Other linear ids, such as 0x48, keep these values.
			str_MiTi[0] = ""+Mi_Linear[mode];
			str_MiTi[1] = ""+Ti_Linear[mode];
			
			if(isLinear_501()){
				str_MiTi[0] = ""+Mi_Linear_501[mode];
				str_MiTi[1] = ""+Ti_Linear_501[mode];
				// The ocular case ignores mode and always uses index 6. For example, 0x501 with
				// preset 0x139c gives "0.18" and "0.08" for every mode.
				if(isOcular()){
					str_MiTi[0] = ""+Mi_Linear_501[6];
					str_MiTi[1] = ""+Ti_Linear_501[6];
				}
				
			}else if(isLinear_51()){
				str_MiTi[0] = ""+Mi_Linear_51[mode];
				str_MiTi[1] = ""+Ti_Linear_51[mode];
				if(isOcular()){
					str_MiTi[0] = ""+Mi_Linear_51[6];
					str_MiTi[1] = ""+Ti_Linear_51[6];
				}
				
			}
			
		}else if(isMicroConvex()){
			str_MiTi[0] = ""+Mi_MicroConvex[mode];
      		str_MiTi[1] = ""+Ti_MicroConvex[mode];
      		
		}else if(isMicroConvexTHISL()){
			// The 0x45 probe, flagged isMicroConvexTHISL, reads the MicroConvexTHI tables, whose
			// six entries are all equal, so mode does not change the result here.
			str_MiTi[0] = ""+Mi_MicroConvexTHI[mode];
      		str_MiTi[1] = ""+Ti_MicroConvexTHI[mode];
      		
		}else if(isPhaseArray()){
			str_MiTi[0] = ""+Mi_PhaseArray[mode];
      		str_MiTi[1] = ""+Ti_PhaseArray[mode];
      		
		}else if(isEndo()){
			str_MiTi[0] = ""+Mi_Endo[mode];
      		str_MiTi[1] = ""+Ti_Endo[mode];
      		
		}else if(isConvexTHI()){
			// Convex THI is tested after microconvex, phased array and endo, and before the convex
			// fallback.
			str_MiTi[0] = ""+Mi_ConvexTHI[mode];
      		str_MiTi[1] = ""+Ti_ConvexTHI[mode];
      		
		}else{
			// Plain convex probes land here, and so does any id that matched none of the lists in
			// setProbeType, since no other branch handles it.
			str_MiTi[0] = ""+Mi_Convex[mode];
      		str_MiTi[1] = ""+Ti_Convex[mode];
      		
		}
		
	}
    
}
