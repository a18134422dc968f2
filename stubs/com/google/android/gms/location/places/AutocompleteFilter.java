package com.google.android.gms.location.places;

/**
 * Stand-in for the old Places API's AutocompleteFilter (com.google.android.gms.location.places is
 * not served): limits the place search to one country.
 */
public final class AutocompleteFilter {

    public final String country;

    private AutocompleteFilter(String country) {
        this.country = country;
    }

    public static final class Builder {
        private String country;

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
