/*
 * Holds one family member's name, permission ids, relation, status and last-modified time, and
 * carries them between Android components as a Parcelable.
 */
package com.welnelin.app.familysharing;

import android.os.Parcel;
import android.os.Parcelable;

public class FamilyMemberModel implements Parcelable {

	/**
	 * Rebuilds models from a parcel through the protected constructor and creates typed arrays for
	 * the platform's Parcelable machinery.
	 */
	public static final Parcelable.Creator<FamilyMemberModel> CREATOR = new Creator() {
		@Override
		public FamilyMemberModel createFromParcel(Parcel parcel) {
			return createModel(parcel);
		}

		@Override
		public FamilyMemberModel[] newArray(int size) {
			return newModelArray(size);
		}

		public FamilyMemberModel createModel(Parcel parcel) {
			return new FamilyMemberModel(parcel);
		}

		public FamilyMemberModel[] newModelArray(int size) {
			return new FamilyMemberModel[size];
		}
	};
	private String name;
	private int[] permissions;
	private long lastModified;
	private int relation;
	private int status;

	/**
	 * Reads fields in exactly the order writeToParcel writes them: name, permissions,
	 * lastModified, relation, status. Changing one side without the other corrupts every field
	 * after the change.
	 */
	protected FamilyMemberModel(Parcel in) {
		name = in.readString();
		permissions = in.createIntArray();
		lastModified = in.readLong();
		relation = in.readInt();
		status = in.readInt();
	}

	/**
	 * Leaves lastModified and status at 0.
	 */
	public FamilyMemberModel(String name, int[] permissions, int relation) {
		this.name = name;
		this.permissions = permissions;
		this.relation = relation;
	}

	public FamilyMemberModel(String name, int[] permissions, long lastModified, int relation, int status) {
		this.name = name;
		this.permissions = permissions;
		this.lastModified = lastModified;
		this.relation = relation;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show in this model.
	 */
	public int[] getPermissions() {
		return permissions;
	}

	public int getRelation() {
		return relation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeIntArray(permissions);
		dest.writeLong(lastModified);
		dest.writeInt(relation);
		dest.writeInt(status);
	}
}
