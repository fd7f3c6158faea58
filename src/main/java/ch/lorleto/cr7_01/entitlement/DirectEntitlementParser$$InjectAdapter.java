package ch.lorleto.cr7_01.entitlement;

import ch.lorleto.cr7_01.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This class is an injection adapter and when called via its static dependency
 * injector class (henceforth "the provider"), provides an implementation of
 * DirectEntitlementParser with dependencies filled via injection.
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements
      Provider<DirectEntitlementParser>, MembersInjector<DirectEntitlementParser> {
   /**
    * Only superclass members are injected, because this class declares no injected fields of its
    * own.
    */
   private Binding<BaseXmlParser> supertype;

   /**
    * Instantiates a new direct entitlement parser$$ inject adapter.
    */
   public DirectEntitlementParser$$InjectAdapter() {
      // Provision key, then the members/ key for members injection. true marks the binding
      // singleton, matching @Singleton on the class.
      super("ch.lorleto.cr7_01.entitlement.DirectEntitlementParser",
            "members/ch.lorleto.cr7_01.entitlement.DirectEntitlementParser", true,
            ch.lorleto.cr7_01.entitlement.DirectEntitlementParser.class);
   }

   /* (non-Javadoc)
    * @see dagger.internal.Binding#attach(dagger.internal.Linker)
    */
   @Override
   public void attach(Linker linker) {
      // The flags allow BaseXmlParser to have no injectable members and mark this as a library
      // request.
      supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/ch.lorleto.cr7_01.utils.BaseXmlParser",
            ch.lorleto.cr7_01.entitlement.DirectEntitlementParser.class, false, true);
   }

   /* (non-Javadoc)
    * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
    */
   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Listed only as a members-injection dependency, because the constructor takes no arguments.
      injectMembersBindings.add(supertype);
   }

   /**
    * Provides an instance of DirectEntitlementParser with dependencies fulfilled.
    *
    * @return the direct entitlement parser
    */
   @Override
   public DirectEntitlementParser get() {
      // The constructor is package-private, so this adapter must stay in the same package.
      DirectEntitlementParser result = new DirectEntitlementParser();
      injectMembers(result);
      return result;
   }

   @Override
   public void injectMembers(DirectEntitlementParser object) {
      // attach must have run first, or supertype is still null.
      supertype.injectMembers(object);
   }
}
