/*
 * Holds one shared SearchServiceAPI, built by reflection from the class given to
 * initSearchServiceAPI, which must run before getSearchServiceAPI or the getter throws
 * ClassNotFoundException.
 */
package com.adventnet.zoho.agent;

public class OPAgentUtil {

    private static SearchServiceAPI searchServiceAPI;

    public static void initSearchServiceAPI (Class<?> searchServiceAPIClass) throws Exception {
        searchServiceAPI = (SearchServiceAPI) (searchServiceAPIClass.getDeclaredConstructor().newInstance());
    }

    public static SearchServiceAPI getSearchServiceAPI() throws ClassNotFoundException {
        if(searchServiceAPI != null) {
            return searchServiceAPI;
        }
        throw new ClassNotFoundException("SearchServiceAPI instance has not been initialized");
    }

}
