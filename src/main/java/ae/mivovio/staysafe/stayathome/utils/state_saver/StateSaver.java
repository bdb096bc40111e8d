/*
 * Wraps a Bundle so that every key is prefixed with the class name of the object given at
 * construction. Several components can then share one saved-state Bundle without key collisions.
 * Writes chain through put, and reads apply the same prefix.
 */
package ae.mivovio.staysafe.stayathome.utils.state_saver;

import android.os.Bundle;
import android.os.Parcelable;

public class StateSaver {
	private final String domain;
	private Bundle bundle;

	public StateSaver(Object domainSpecifier, Bundle bundle) {
		this.bundle = bundle;
		this.domain = domainSpecifier.getClass().getName();
	}

	public StateSaver put(String key, Parcelable value) {
		bundle.putParcelable(name(key), value);
		return this;
	}

	public StateSaver put(String key, String value) {
		bundle.putString(name(key), value);
		return this;
	}

	public String getString(String key) {
		return bundle.getString(name(key));
	}

	public Parcelable getParcelable(String key) {
		return bundle.getParcelable(name(key));
	}

	/**
	 * For a domain object of class a.b.Foo, the key "id" becomes "a.b.Foo.id".
	 */
	public String name(String key) {
		return domain + "." + key;
	}
}
