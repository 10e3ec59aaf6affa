package cn.zaldalio.hezhen.model;

/**
 * Twelve string slots with no defaults and no JSON output. Every getter returns null until the
 * matching setter has run.
 */
public class ItemRecord {

	private String itemA;
	private String itemB;
	private String itemC;
	private String itemD;
	private String itemE;

	private String itemF;
	private String itemG;
	private String itemH;
	private String itemI;
	private String itemJ;

	private String itemK;
	private String itemL;

	public String getItemA() {
		return itemA;
	}

	public void setItemA(String itemA) {
		this.itemA = itemA;
	}

	public String getItemB() {
		return itemB;
	}

	public void setItemB(String itemB) {
		this.itemB = itemB;
	}

	public String getItemC() {
		return itemC;
	}

	public void setItemC(String itemC) {
		this.itemC = itemC;
	}

	public String getItemD() {
		return itemD;
	}

	public void setItemD(String itemD) {
		this.itemD = itemD;
	}

	public String getItemE() {
		return itemE;
	}

	public void setItemE(String itemE) {
		this.itemE = itemE;
	}

	public String getItemF() {
		return itemF;
	}

	public void setItemF(String itemF) {
		this.itemF = itemF;
	}

	public String getItemH() {
		return itemH;
	}

	/**
	 * There is no getItemG, so this class offers no way to read the value back.
	 */
	public void setItemG(String itemG) {
		this.itemG = itemG;
	}

	public String getItemI() {
		return itemI;
	}

	public void setItemH(String itemH) {
		this.itemH = itemH;
	}

	public String getItemJ() {
		return itemJ;
	}

	public void setItemI(String itemI) {
		this.itemI = itemI;
	}

	public String getItemK() {
		return itemK;
	}

	public void setItemJ(String itemJ) {
		this.itemJ = itemJ;
	}

	public String getItemL() {
		return itemL;
	}

	public void setItemK(String itemK) {
		this.itemK = itemK;
	}

	public void setItemL(String itemL) {
		this.itemL = itemL;
	}

}
