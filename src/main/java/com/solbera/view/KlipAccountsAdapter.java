/*
 * Turns a list of accounts into list rows: one provider button per account in the given order,
 * then a text row, then a create-new button, so n accounts give n + 2 rows. The constructor fills
 * both the ArrayAdapter's own list and the parallel loginControls list, and getView and
 * getItemViewType read rows from loginControls by position. Rows use two layouts, one for text and
 * one for buttons, and getView reuses a recycled view only when its tag holds a row of the same
 * type. Clicks on a button's root layout go through the row stored in its tag to whichever handler
 * was registered by the two setters.
 */
package com.solbera.view;

import static com.solbera.view.KlipAccountsAdapterMeta.LOGIN_BUTTON_CREATENEW;
import static com.solbera.view.KlipAccountsAdapterMeta.LOGIN_BUTTON_PROVIDER;
import static com.solbera.view.KlipAccountsAdapterMeta.LOGIN_BUTTON_TXT;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.model.domain.KlipAccount;
import com.solbera.model.service.AccountManagerService;
import com.solbera.view.KlipAccountsAdapterMeta.KlipLoginButton;
import com.solbera.view.KlipAccountsAdapterMeta.KlipLoginButtonCreateNew;
import com.solbera.view.KlipAccountsAdapterMeta.KlipLoginButtonProvider;
import com.solbera.view.KlipAccountsAdapterMeta.KlipLoginButtonText;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the klip accounts adapter - it draws 1 of 3 different UI elements according to the available accounts we want to show.
 */
public class KlipAccountsAdapter extends ArrayAdapter<KlipLoginButton> {
	
	/**
	 * Kept in the same order as the adapter's items, so position p in getView maps to
	 * loginControls.get(p); with two accounts, positions 0 and 1 are providers, 2 is the text row
	 * and 3 is create new.
	 */
	private ArrayList<KlipLoginButton> loginControls = new ArrayList<KlipLoginButton>();
	
	private int whiteTextColor;
	private int darkGreyTextColor;
	
	private Context context;
	
	public KlipAccountsAdapter(Context context, List<KlipAccount> accounts) {
		
		// The adapter starts with an empty list and gets its rows through the add calls below,
		// which also set what getCount returns.
		super(context, R.layout.login_provider_template, new ArrayList<KlipLoginButton>());
		
		for (KlipAccount acct : accounts) {
			KlipLoginButtonProvider newLoginButton = new KlipLoginButtonProvider(acct);
			loginControls.add(newLoginButton);
			add(newLoginButton);
		}
				
		// Colors are resolved once here from the constructor's argument and reused on every bind.
		whiteTextColor = context.getResources().getColor(R.color.loginProviderWhiteTextColor);
		darkGreyTextColor = context.getResources().getColor(R.color.googleButtonTextColor);
		
		KlipLoginButtonText txtBtn = new KlipLoginButtonText("..Or..");
		loginControls.add(txtBtn);
		add(txtBtn);
		
		KlipLoginButtonCreateNew createBtn = new KlipLoginButtonCreateNew("Create new");
		loginControls.add(createBtn);
		add(createBtn);
		
		// Stored for getView, which needs it to obtain the LayoutInflater.
		this.context = context;
		
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		
		KlipLoginButton ctrl = loginControls.get(position);
		
		if (ctrl != null) {
			
			KlipLoginButton recycledCtrl = null;
			
			// The tag holds the row last bound to this view, so its type tells which layout the
			// view was inflated from.
			if (v != null) {
				recycledCtrl = (KlipLoginButton)v.getTag();
			}
			
			// Inflate anew when nothing is recycled or when the recycled view holds a different
			// row type; a recycled view with no tag is reused as it is.
			if (v == null || (recycledCtrl != null && recycledCtrl.type != ctrl.type)) {
				
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = null;
				
				switch (ctrl.type) {
				case LOGIN_BUTTON_TXT: v = vi.inflate(R.layout.login_text_template, parent, false); break;
				case LOGIN_BUTTON_PROVIDER:
				case LOGIN_BUTTON_CREATENEW: v = vi.inflate(R.layout.login_provider_template, parent, false); break;
				}
			}
			
			// Tagging the view with the current row keeps the recycling check above correct on the
			// next bind.
			v.setTag(ctrl);
			
			TextView txt;
			TextView username;
			TextView label;
			
			switch (ctrl.type) {
			case LOGIN_BUTTON_TXT:
							
				txt = (TextView)v.findViewById(R.id.loginTextView);
						
				KlipLoginButtonText txtLogin = (KlipLoginButtonText)ctrl;
						
				txt.setText(txtLogin.getText());
				
				break;
			case LOGIN_BUTTON_PROVIDER:
				
				username = (TextView)v.findViewById(R.id.loginUsername);
				label = (TextView)v.findViewById(R.id.loginWithLabel);
		
				KlipLoginButtonProvider provider = (KlipLoginButtonProvider)ctrl;

				if (username != null) {
					
					String accountLabel = provider.getAccount().getUsername();
					
					// Twitter accounts are shown with a leading "@"
					if (provider.getAccount().getAccountType() == AccountManagerService.ACCOUNT_TYPE_TWITTER) {
						accountLabel = "@" + accountLabel;
					}
					
					username.setText(accountLabel);
				}
				
				// Google button uses dark text, the others white text
				if (provider.getAccount().getAccountType() == AccountManagerService.ACCOUNT_TYPE_GOOGLE) {
					username.setTextColor(darkGreyTextColor);
					label.setTextColor(darkGreyTextColor);
				}
				else {
					username.setTextColor(whiteTextColor);
					label.setTextColor(whiteTextColor);
				}
				
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				
				// The root layout is tagged and given a new listener on every bind, so a recycled
				// view fires for the row it now shows, not the one it was first built for.
				View backgroundView = v.findViewById(R.id.loginButtonRootLayout);
				backgroundView.setClickable(true);
				backgroundView.setTag(ctrl);
				backgroundView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads the row from the clicked view's tag, which was set to the bound
						// row just above.
						KlipLoginButton ctrl = (KlipLoginButton)v.getTag();
						if (ctrl.type == LOGIN_BUTTON_PROVIDER) {
							handleLoginAction(ctrl);
						}
						else if (ctrl.type == LOGIN_BUTTON_CREATENEW) {
							handleCreateNewLogin();
						}
					}
				});
				// Account types other than these four keep whatever background the view already
				// had, which for a recycled view may be another account's.
				switch (provider.getAccount().getAccountType()) {
				case AccountManagerService.ACCOUNT_TYPE_TWITTER:
					backgroundView.setBackgroundResource(R.drawable.loginbuttontwitter_480);
					break;
				case AccountManagerService.ACCOUNT_TYPE_FACEBOOK:
					backgroundView.setBackgroundResource(R.drawable.loginbuttonfacebook_480);
					break;
				case AccountManagerService.ACCOUNT_TYPE_GOOGLE:
					backgroundView.setBackgroundResource(R.drawable.loginbuttongoogle_480);
					break;
				case AccountManagerService.ACCOUNT_TYPE_EMAIL:
					backgroundView.setBackgroundResource(R.drawable.loginbuttonaddressbook_480);
					break;
				}
				
				break;
			case LOGIN_BUTTON_CREATENEW:
				
				username = (TextView)v.findViewById(R.id.loginUsername);
				label = (TextView)v.findViewById(R.id.loginWithLabel);
				
				KlipLoginButtonCreateNew createNew = (KlipLoginButtonCreateNew)ctrl;
				
				if (username != null) {
					username.setText(createNew.getText());
				}
				
				if (label != null) {
					// Create new hides the label; the provider branch makes it visible again,
					// which matters when this view is later recycled for a provider row.
					label.setVisibility(View.GONE);
				}
				
				backgroundView = v.findViewById(R.id.loginButtonRootLayout);
				backgroundView.setBackgroundResource(R.drawable.loginbuttonadd_480);
				backgroundView.setClickable(true);
				backgroundView.setTag(ctrl);
				backgroundView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (v.getTag() != null) {
							KlipLoginButton ctrl = (KlipLoginButton)v.getTag();
							if (ctrl != null) {
								if (ctrl.type == LOGIN_BUTTON_PROVIDER) {
									handleLoginAction(ctrl);
								}
								else if (ctrl.type == LOGIN_BUTTON_CREATENEW) {
									handleCreateNewLogin();
								}
							}
						}
					}
				});	
				
				break;					
			}
		}
		
		((ViewGroup)v).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		return v;
	}
	
	/**
	 * Codes must stay between 0 and getViewTypeCount() - 1 so the list can keep recycled views per
	 * type; text rows use 1, and both button kinds share 0 because they inflate the same layout.
	 */
	public int getItemViewType(int position) {
		KlipLoginButton ctrl = loginControls.get(position);
		switch (ctrl.type) {
		case LOGIN_BUTTON_TXT: return 1;
		case LOGIN_BUTTON_PROVIDER:
		case LOGIN_BUTTON_CREATENEW:	return 0;
		}
		// Reached only for a type code that is none of the three constants.
		return -1;
	}
	
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * Event handler for the create new login selected (probably by clicking on a button) - raise the event to handlers
	 */
	private void handleCreateNewLogin() {
		// Does nothing when no handler has been set through setCreateNewLoginHandler.
		if (createNewOptionHandler != null) {
			createNewOptionHandler.handleCreateNewLoginSelectedHandler();
		}
	}
	
	/**
	 * Event handler for the provider selected (probably by clicking on a button) - raise the event to handlers
	 * @param ctrl 
	 */
	private void handleLoginAction(KlipLoginButton ctrl) {		
		// Clicks are dropped while no login handler is set.
		if (ctrl == null || loginOptionHandler == null) { return; }
		// The cast holds because only KlipLoginButtonProvider is built with the provider type, and
		// both click listeners call this method only for that type.
		KlipLoginButtonProvider provider = (KlipLoginButtonProvider)ctrl;
		if (provider != null) {
			loginOptionHandler.handleLoginOptionSelectedHandler(provider.getAccount());
		}
	}
	
	/**
	 * Event raised when login provider option has been selected
	 */
	private OnLoginOptionSelectedHandler loginOptionHandler;
	
	public interface OnLoginOptionSelectedHandler {
		public void handleLoginOptionSelectedHandler(KlipAccount account);
	}
	
	/**
	 * Replaces any earlier handler; passing null stops provider clicks from being reported.
	 */
	public void setLoginHandler(OnLoginOptionSelectedHandler loginOptionHandler) {
		this.loginOptionHandler = loginOptionHandler;
	}
	
	/**
	 * Event raised when create a new login provider has been selected
	 */
	private OnCreateNewLoginSelectedHandler createNewOptionHandler;
	
	public interface OnCreateNewLoginSelectedHandler {
		public void handleCreateNewLoginSelectedHandler();
	}
	
	/**
	 * Replaces any earlier handler; passing null stops create-new clicks from being reported.
	 */
	public void setCreateNewLoginHandler(OnCreateNewLoginSelectedHandler createNewOptionHandler) {
		this.createNewOptionHandler = createNewOptionHandler;
	}
}
