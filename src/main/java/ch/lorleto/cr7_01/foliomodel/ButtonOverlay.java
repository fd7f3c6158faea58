/*
 * Button overlay model with one asset per orientation and visual state. FolioXmlReader fills each
 * field from the child element of the same name.
 */
package ch.lorleto.cr7_01.foliomodel;

public class ButtonOverlay extends Overlay {
	public String contentDescriptionForAutomation;
	public Asset portraitNormalAsset;
	public Asset portraitDownAsset;
	public Asset portraitSelectedAsset;
	public Asset portraitDisabledAsset;
	public Asset landscapeNormalAsset;
	public Asset landscapeDownAsset;
	public Asset landscapeSelectedAsset;
	public Asset landscapeDisabledAsset;

	public ButtonOverlay(String id) {
		super(id);
	}
}
