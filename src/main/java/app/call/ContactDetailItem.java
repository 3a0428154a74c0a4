/*
 * Holds the bindable state of one row of a contact details screen. Each setter stores its value
 * and calls notifyChange, so a later change to an already shown row redraws it. Second-name
 * setters forward to the first name and write the same field.
 */
package app.call;

import androidx.databinding.BaseObservable;

/**
 * One row of a contact details screen (a number, email, address, website, the company, edit or
 * delete). The bound row redraws whenever a value changes, so a row can be updated or hidden
 * after it was shown. Each setter has two names because the two details screens name them
 * differently. Type / action type: 1 email, 2 address, 3 website, 4 edit, 5 delete. Extension
 * type / region: the extension's presence, 0 online, 1 offline, 2 busy.
 */
public class ContactDetailItem extends BaseObservable {

    /**
     * All flags start false and numbers start 0 until set.
     */
    private boolean callable;
    private boolean messageable;
    private boolean iconVisible;
    private boolean sectionStart;
    private int icon;
    /**
     * Text starts empty rather than null, so a binding never reads null before a value is set.
     */
    private String value = "";
    private String label = "";
    private int type;
    private boolean actionable;
    /**
     * Rows start visible; setVisible(false) hides an already bound row.
     */
    private boolean visible = true;
    private int extensionType;
    private boolean extensionTypeVisible;
    private boolean statusVisible;
    private boolean available;
    private boolean presenceVisible;

    public boolean isCallable() {
        return callable;
    }

    public void setCallable(boolean callable) {
        this.callable = callable;
        // notifyChange marks every property of the row as changed, not only this one, so setting
        // several values in a row rebinds the whole row each time.
        notifyChange();
    }

    public boolean isMessageable() {
        return messageable;
    }

    public void setMessageable(boolean messageable) {
        this.messageable = messageable;
        notifyChange();
    }

    /**
     * Writes the same field as setMessageable.
     */
    public void setChatEnabled(boolean chatEnabled) {
        setMessageable(chatEnabled);
    }

    public boolean isIconVisible() {
        return iconVisible;
    }

    public void setIconVisible(boolean iconVisible) {
        this.iconVisible = iconVisible;
        notifyChange();
    }

    public boolean isSectionStart() {
        return sectionStart;
    }

    public void setSectionStart(boolean sectionStart) {
        this.sectionStart = sectionStart;
        notifyChange();
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
        notifyChange();
    }

    /**
     * setIconResource, setTitle, setSubtitle and setActionType forward to setIcon, setValue,
     * setLabel and setType.
     */
    public void setIconResource(int icon) {
        setIcon(icon);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        notifyChange();
    }

    public void setTitle(String title) {
        setValue(title);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        notifyChange();
    }

    public void setSubtitle(String subtitle) {
        setLabel(subtitle);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        notifyChange();
    }

    public void setActionType(int type) {
        setType(type);
    }

    public boolean isActionable() {
        return actionable;
    }

    public void setActionable(boolean actionable) {
        this.actionable = actionable;
        notifyChange();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        notifyChange();
    }

    /**
     * Holds the presence code: 0 online, 1 offline, 2 busy.
     */
    public int getExtensionType() {
        return extensionType;
    }

    public void setExtensionType(int extensionType) {
        this.extensionType = extensionType;
        notifyChange();
    }

    /**
     * Other name for setExtensionType; both write the same presence field.
     */
    public void setRegion(int region) {
        setExtensionType(region);
    }

    public boolean isExtensionTypeVisible() {
        return extensionTypeVisible;
    }

    public void setExtensionTypeVisible(boolean extensionTypeVisible) {
        this.extensionTypeVisible = extensionTypeVisible;
        notifyChange();
    }

    /**
     * Writes extensionTypeVisible, like setExtensionTypeVisible.
     */
    public void setRegionVisible(boolean regionVisible) {
        setExtensionTypeVisible(regionVisible);
    }

    public boolean isStatusVisible() {
        return statusVisible;
    }

    public void setStatusVisible(boolean statusVisible) {
        this.statusVisible = statusVisible;
        notifyChange();
    }

    /**
     * Writes statusVisible, so a header and a status shown from the two screens share one flag.
     */
    public void setHeaderVisible(boolean headerVisible) {
        setStatusVisible(headerVisible);
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
        notifyChange();
    }

    /**
     * Writes the available field; a starred row and an available row are the same state here.
     */
    public void setStarred(boolean starred) {
        setAvailable(starred);
    }

    public boolean isPresenceVisible() {
        return presenceVisible;
    }

    public void setPresenceVisible(boolean presenceVisible) {
        this.presenceVisible = presenceVisible;
        notifyChange();
    }

    /**
     * Writes presenceVisible, like setPresenceVisible.
     */
    public void setStarVisible(boolean starVisible) {
        setPresenceVisible(starVisible);
    }
}
