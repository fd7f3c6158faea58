package ch.lorleto.cr7_01.utils;

/* 
 *    Validator for modification keys
 */
public interface KeyValidator {
    /* 
     *    Used to decide if the corresponding key makes 
     *    the target asset invalid
     *    @param key
     *        The new key created 
     *    @return whether key invalidate the corresponding asset
     */
    public boolean validateKey(ModificationKey key);
}
