/*
 * Plain mutable record of one preset's imaging parameters, filled by PreSettings.DB_SettingsParas
 * from a float array. Fields that method skips (beamform, THIBMode, gainM, voltage_B,
 * freq_PlaneWave, colorWallPW, baselinePW, reversePW, mirrorOn, autoMeasurePW, autoEnvelopPW) keep
 * Java defaults unless other code sets them.
 */
package com.teltario.medical.ultrasound.viewer.model;

public class SettingParas {

    /**
     * Set to an empty string by DB_SettingsParas; null until then.
     */
    public String comment;
    public int beamform;
    public boolean THIBMode;
    public float depth;
    public float freq;
    public float freq_Harmonic;
    public int gainBC;
    public int gainPW;
    public int gainM;
    public int enhancement;
    public int dr;
    public int grayMap;
    public int compound;
    public float frameRateB;
    public float cycleNumB;
    public float cycleNumB_THI;
    public int tgcB;
    /**
     * Starts as twelve entries of 50; DB_SettingsParas writes all twelve, so the array must keep
     * at least 12 slots.
     */
    public int[] tgcArray = {50,50,50,50,50,50,50,50,50,50,50,50};
    public int scanline;
    public int beamformMethod;
    public int voltage;
    public int voltage_B;
    public float rx;
    public float freq_PlaneWave;
    public float frameRateC;
    public float cycleNumC;
    public int noiseC;
    public float prf;
    public int sensitivity;
    public float angleC;
    public int persistence;
    public int tgcC;
    public int gainCtrl;
    public int ByPwr;
    public int VelocityRejH;
    public int colorWall;
    public float TXFreqC;
    public float TXFreqPW;
    public int logdPW;
    public int loggPW;
    public float prfPW;
    public float cyclePW;
    public int deciPW;
    public int gatePW;
    public int anglePW;
    public int ensemblePW;
    public float LogGama;
    public float LogMin;
    public float LogMax;
    public int pseudoColorB;
    public float gainMMode;
    public float logdMMode;
    public float logdOffset;
    public float prfMMode;
    public int pseudoColorM;
    public int pseudoColorPW;
    public float colorWallPW;
    public int baselinePW;
    public boolean reversePW;
    public boolean mirrorOn;
    public boolean autoMeasurePW;
    public boolean autoEnvelopPW;

    public int lelEnableSpatialCompd;
    public int lelPersistenceSpatialCompd;
    public int lelEnableMultiFocus;
    public int lelPersistenceMultiFocus;
    public int lelMultiFocusDepthRatio;
}
