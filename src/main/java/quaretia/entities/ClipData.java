/*
 * A serializable holder for one clip: a chirashi id and a creation date string, the two data
 * columns of ClipTable, with getters and setters and no database code.
 */
package quaretia.entities;

import java.io.Serializable;

public class ClipData implements Serializable {
	private static final long serialVersionUID = 9029792944988429412L;

	private String chirashiId;
	private String createDate;

	public String getChirashiId() {
		return chirashiId;
	}

	public void setChirashiId(String chirashiId) {
		this.chirashiId = chirashiId;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
}
