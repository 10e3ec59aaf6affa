package cn.zaldalio.hezhen.model;

import com.google.gson.Gson;

/**
 * Twenty string slots plus a count. Every string is null until set. infoE, infoF, infoI and infoL
 * have setters but no getters, so toString is the only way to read them here. Gson leaves
 * still-null fields out of that JSON by default.
 */
public class InfoRecord {
	private String infoA;
	private String infoB;
	private String infoC;
	private String infoD;
	private String infoE;
	private String infoF;
	private String infoG;
	private String infoH;
	private String infoI;
	private String infoJ;
	private String infoK;
	private String infoL;
	private String infoM;
	private String infoN;
	private String infoO;
	private String infoP;
	/**
	 * This sits between infoP and infoR in the field order. Because it is a primitive, it reads 0
	 * until set and always appears in the toString output.
	 */
	private int infoCount;

	private String infoR;
	private String infoS;
	private String infoT;
	private String infoU;

	public String getInfoA() {
		return infoA;
	}

	public void setInfoCount(int infoCount) {
		this.infoCount = infoCount;
	}

	public void setInfoA(String infoA) {
		this.infoA = infoA;
	}

	public String getInfoB() {
		return infoB;
	}

	public void setInfoB(String infoB) {
		this.infoB = infoB;
	}

	public String getInfoC() {
		return infoC;
	}

	public void setInfoC(String infoC) {
		this.infoC = infoC;
	}

	public String getInfoD() {
		return infoD;
	}

	public void setInfoD(String infoD) {
		this.infoD = infoD;
	}

	public String getInfoG() {
		return infoG;
	}

	public void setInfoE(String infoE) {
		this.infoE = infoE;
	}

	public String getInfoH() {
		return infoH;
	}

	public void setInfoF(String infoF) {
		this.infoF = infoF;
	}

	public String getInfoJ() {
		return infoJ;
	}

	public void setInfoG(String infoG) {
		this.infoG = infoG;
	}

	public String getInfoK() {
		return infoK;
	}

	public void setInfoH(String infoH) {
		this.infoH = infoH;
	}

	public String getInfoM() {
		return infoM;
	}

	public void setInfoI(String infoI) {
		this.infoI = infoI;
	}

	public String getInfoO() {
		return infoO;
	}

	public void setInfoJ(String infoJ) {
		this.infoJ = infoJ;
	}

	public String getInfoP() {
		return infoP;
	}

	public void setInfoK(String infoK) {
		this.infoK = infoK;
	}

	public String getInfoN() {
		return infoN;
	}

	public void setInfoL(String infoL) {
		this.infoL = infoL;
	}

	public int getInfoCount() {
		return infoCount;
	}

	public void setInfoM(String infoM) {
		this.infoM = infoM;
	}

	public String getInfoR() {
		return infoR;
	}

	public void setInfoO(String infoO) {
		this.infoO = infoO;
	}

	public String getInfoS() {
		return infoS;
	}

	public void setInfoP(String infoP) {
		this.infoP = infoP;
	}

	public String getInfoT() {
		return infoT;
	}

	public void setInfoN(String infoN) {
		this.infoN = infoN;
	}

	public String getInfoU() {
		return infoU;
	}

	public void setInfoR(String infoR) {
		this.infoR = infoR;
	}

	public void setInfoS(String infoS) {
		this.infoS = infoS;
	}

	public void setInfoT(String infoT) {
		this.infoT = infoT;
	}

	public void setInfoU(String infoU) {
		this.infoU = infoU;
	}

	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

}
