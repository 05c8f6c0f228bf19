/*
 * Base for module entries that carry a long id plus per-language text chosen by a current language
 * id. setLanguage stores that id and has the subclass refresh usedLanguageable and, where it
 * applies, typeName; getTypeNameForBinning runs the same refresh lazily while typeName is null.
 */
package com.callavio.hotelclient.model;

import java.util.ArrayList;
import java.util.List;

public abstract class ModuleItemBasic extends BaseModel {
	
	protected long id;
	
	/**
	 * Language 1 is used until setLanguage is called.
	 */
	protected int usedLangId = 1;
	
	protected LanguageItemBasic usedLanguageable;
	
	protected String typeName;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		if(this.id != id) {
			this.id = id;
			wasChanged = true;
		}
	}
	
	public void setLanguage(int languageId) {
		usedLangId = languageId;
		updateLanguageDependantFields();
	}
	
	public String getTypeNameForBinning() {
		if(typeName == null) {
			updateLanguageDependantFields();
		}
		return typeName;
	}
	
	public LanguageItemBasic getUsedLanguageable() {
		return usedLanguageable;
	}
	
	protected abstract void updateLanguageDependantFields();
	
	/**
	 * Selection sort on the given list: ids [5, 2, 7] are moved out as 2, 5, 7 and then appended
	 * back; equal ids keep their order because the minimum search only switches on a strictly
	 * smaller id.
	 */
	public static void orderItemsById(List<ModuleItemBasic> items) {
		if(items != null) {
			int N = items.size();
			List<ModuleItemBasic> sortedItems = new ArrayList<ModuleItemBasic>(N);
			for(int i=0; i < N; i++) {
				int index = getItemIndexMinId(items);
				sortedItems.add(items.get(index));
				items.remove(index);
			}
			items.addAll(sortedItems);
		}
	}
	
	private static int getItemIndexMinId(List<ModuleItemBasic> items) {
		int ret = -1;
		if(items != null) {
			int size = items.size();
			if(size > 1) {
				ret = 0;
				long minId = items.get(ret).getId();
				for(int i=1; i<size; i++) {
					long id = items.get(i).getId();
					if(id < minId) {
						minId = id;
						ret = i;
					}
				}
			}
			else if(size == 1){
				ret = 0;
			}
			
		}
		return ret;
	}
}
