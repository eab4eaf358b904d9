package de.elbevia.picapport.plugins;

/**
 * Describes what a plug-in offers and holds its implementation.
 */
public abstract class PluginDescriptor {

    private IPicApportPlugin pluginImpl;

    public void setPluginImpl(IPicApportPlugin pluginImpl) {
        this.pluginImpl = pluginImpl;
    }

    public IPicApportPlugin getPluginImpl() {
        return pluginImpl;
    }
}
