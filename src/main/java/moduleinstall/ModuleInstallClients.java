package moduleinstall;

import android.content.Context;

import p3.m_2;

public abstract class ModuleInstallClients {

    /**
     * Every call builds a new m_2 around the given context; nothing is cached or shared.
     */
    public static ModuleInstallClient create(Context context) {
        return new m_2(context);
    }
}
