package nlk.util.resourceChoosers;

import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;

/**
 * An entry of the resource chooser: a resource or folder (its info), or a place (its root folder).
 */
public class ViewEntry {
	protected ResourceInfo _info;
	protected PlaceInfo _place;

	public ViewEntry(ResourceInfo info) {
		_info = info;
	}

	public ViewEntry(PlaceInfo place) {
		_place = place;
	}

	public ResourceInfo getResourceInfo() {
		return _info;
	}

	public PlaceInfo getPlaceInfo() {
		return _place;
	}

	/** True for a folder's info (a place is entered at its root folder). */
	public static boolean isFolder(ResourceInfo ri) {
		return ri.getResourceMIMETypeRef() != null && ri.getResourceMIMETypeRef().toString().startsWith("x-nlk-project/");
	}

	public String toString() {
		return _info != null ? _info.getResourceName() : _place.getName();
	}
}
