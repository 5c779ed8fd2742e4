/*
 * Defines the three row kinds that KlipAccountsAdapter shows, as int codes plus one small class
 * for each. All the classes share a type field, and the adapter switches on it to choose layout,
 * binding and click action.
 */
package com.solbera.view;

import com.solbera.model.domain.KlipAccount;

public interface KlipAccountsAdapterMeta {
	
		public final static int LOGIN_BUTTON_TXT = 0;
		public final static int LOGIN_BUTTON_PROVIDER = 1;
		public final static int LOGIN_BUTTON_CREATENEW = 2;
		
		/**
		 * Each subclass constructor sets type once to its own code, and the adapter casts to a
		 * subclass based on this value, so a new subclass needs a distinct code.
		 */
		class KlipLoginButton {
			int type;
			KlipLoginButton(int type) {
				this.type = type;
			}
		}
		
		class KlipLoginButtonText extends KlipLoginButton { 
			KlipLoginButtonText(String text) {
				super(LOGIN_BUTTON_TXT);
				
				this.text = text;
			}
			
			private String text;
			
			public String getText() {
				return text;
			}
		}
		
		class KlipLoginButtonProvider extends KlipLoginButton {
			KlipLoginButtonProvider(KlipAccount acct) {
				super(LOGIN_BUTTON_PROVIDER);
				
				account = acct;
			}
			
			private KlipAccount account;
			
			public KlipAccount getAccount() {
				return account;
			}
		}
		
		class KlipLoginButtonCreateNew extends KlipLoginButton {
			KlipLoginButtonCreateNew(String text) {
				super(LOGIN_BUTTON_CREATENEW);
				
				this.text = text;
			}
			
			private String text;
			
			public String getText() {
				return text;
			}
		}
}
