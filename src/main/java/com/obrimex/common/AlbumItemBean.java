/*
 * Carries a list of selected photo strings through a Parcel. writeToParcel writes the list, and
 * CREATOR rebuilds the bean through the Parcel constructor, which reads into the list the field
 * initialiser has already created.
 */
package com.obrimex.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AlbumItemBean implements Parcelable {
	private List<String> selectedPhotos = new ArrayList<String>();

	public final static Parcelable.Creator<AlbumItemBean> CREATOR = new Creator<AlbumItemBean>() {

		@Override
		public AlbumItemBean[] newArray(int size) {
			return new AlbumItemBean[size];
		}

		@Override
		public AlbumItemBean createFromParcel(Parcel in) {
			return new AlbumItemBean(in);
		}
	};

	public AlbumItemBean() {
	}

	public AlbumItemBean(Parcel in) {
		// The field initialiser runs before this line, so readList fills an existing empty list;
		// entries are read back in the order writeList wrote them.
		in.readList(this.selectedPhotos, String.class.getClassLoader());
	}

	public List<String> getSelectedPhotos() {
		return selectedPhotos;
	}

	public void setSelectedPhotos(List<String> selectedPhotos) {
		// Copies the elements into the bean's own list, so later changes to the argument do not
		// reach the bean, while getSelectedPhotos hands out that live list.
		this.selectedPhotos.clear();
		this.selectedPhotos.addAll(selectedPhotos);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeList(this.selectedPhotos);
	}
}
