package com.obtano.jassbajwa;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Hands the screens' managed dialogs to the framework's own Activity code, which saves them with
 * the screen's state and makes them again on the new screen, as on a device. Robolectric's own
 * shadow keeps them apart from that code. Set for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
    @RealObject
    private Activity activity;

    @ForType(value = Activity.class, direct = true)
    interface Framework
    {
        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(final int id, final Bundle args)
    {
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(final int id)
    {
        reflector(Framework.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(final int id)
    {
        reflector(Framework.class, activity).removeDialog(id);
    }
}
