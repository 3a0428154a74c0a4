// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

/** Receives the answers of an {@link AccountCreator}'s requests. */
public interface AccountCreatorListener {
    void onIsAccountExist(AccountCreator creator, AccountCreator.Status status, String response);

    void onIsAliasUsed(AccountCreator creator, AccountCreator.Status status, String response);

    void onCreateAccount(AccountCreator creator, AccountCreator.Status status, String response);

    void onActivateAccount(AccountCreator creator, AccountCreator.Status status, String response);

    void onLinkAccount(AccountCreator creator, AccountCreator.Status status, String response);

    void onActivateAlias(AccountCreator creator, AccountCreator.Status status, String response);

    void onIsAccountActivated(AccountCreator creator, AccountCreator.Status status, String response);

    void onRecoverAccount(AccountCreator creator, AccountCreator.Status status, String response);

    void onIsAccountLinked(AccountCreator creator, AccountCreator.Status status, String response);

    void onUpdateAccount(AccountCreator creator, AccountCreator.Status status, String response);

    void onLoginLinphoneAccount(AccountCreator creator, AccountCreator.Status status, String response);
}
