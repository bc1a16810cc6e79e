/*
 * Contract for a store keyed by string that holds CacheItem entries, with typed puts, lookups of
 * state, string value, path and default value, and a listener that receives a key with its
 * CacheState.
 */
package com.mivorio.dev137436.app220709;

public interface CacheStore {

	public interface CacheListener {
		public void onItemChanged(String key, CacheItem.CacheState type);
	}
		
	public CacheItem getItem(String key);
	public String getDirectory();
	
	public void setListener(CacheListener listener);
	
	public void putInt(String key, int value);
	public void putIntWithType(String key, int value, CacheItem.CacheState type);
	public void putItem(String key, CacheItem.CacheState type);
	public void putString(String key, String path);
	public void putBoolean(String key, boolean value);
	
	public boolean contains(String key);
	public boolean isValid(String key);
	public CacheItem.CacheState getItemType(String key);
	public String getStringValue(String key);
	public String getPath(String key);
	public String getDefaultValue(String key);
	
}
