// Stand-in for the host's avatar, written from this project's calls.
package com.atlassian.jira.avatar;

/**
 * An avatar image of a user, project or issue type.
 */
public interface Avatar
{
    Long getId();

    /**
     * The sizes an avatar is served in, by their width and height in pixels.
     */
    enum Size
    {
        SMALL(16),
        NORMAL(24),
        MEDIUM(32),
        LARGE(48);

        private final int pixels;

        Size(int pixels)
        {
            this.pixels = pixels;
        }

        public int getPixels()
        {
            return pixels;
        }
    }
}
