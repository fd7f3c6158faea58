package ch.lorleto.cr7_01.purchasing;

import ch.lorleto.cr7_01.utils.DpsActivity;

/**
 * Base of the activities a store purchase can be made from: the store's purchase flow runs on
 * top of this activity (PurchasingService.purchase).
 */
public class PurchasingActivity extends DpsActivity {
}
