// Stand-in for the host's plug-in licence manager, written from this project's calls.
package standin.platform;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * No plug-in licence is installed in the stand-in host, and none can be: every call answers with an
 * empty option, whatever the settings, data or start.
 */
public class UnlicensedPluginLicenseManager implements PluginLicenseManager
{
    public UnlicensedPluginLicenseManager()
    {
    }

    @Override
    public Option<PluginLicense> getLicense()
    {
        return Option.none();
    }
}
