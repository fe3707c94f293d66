/*
 * Static entry points for keyword, vector and hybrid search. Each method looks up the search bean
 * by the names "SearchBean" and "searchdb" and passes the caller's ZSOID and query object straight
 * to it. It then wraps the bean's raw results in an OPSearchResults. No state is kept between
 * calls, so the bean is looked up again on every request.
 */
package com.adventnet.zoho.agent;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.zoho.search.MEOPSearchBean;

public class OPSearchAgentAPI
{
    public OPSearchAgentAPI()
    {
    }

    /**
     * Any failure, from the bean lookup, the cast or the search itself, reaches the caller through
     * the declared Exception.
     */
    public static OPSearchResults search(String ZSOID,OPSearchInputQueryObject opSearchInputQueryObject) throws Exception
    {
        MEOPSearchBean searchBean = (MEOPSearchBean) BeanUtil.lookup("SearchBean","searchdb");
        return new OPSearchResults(searchBean.search(ZSOID, opSearchInputQueryObject));
    }

    public static OPSearchResults vectorSearch(String ZSOID,OPVectorSearchInputQueryObject opVectorSearchInputQueryObject) throws Exception
    {
        MEOPSearchBean searchBean = (MEOPSearchBean) BeanUtil.lookup("SearchBean","searchdb");
        return new OPSearchResults(searchBean.vectorSearch(ZSOID, opVectorSearchInputQueryObject));
    }

    public static OPSearchResults hybridSearch(String ZSOID,OPHybridSearchInputQueryObject opHybridSearchInputQueryObject) throws Exception
    {
        MEOPSearchBean searchBean = (MEOPSearchBean) BeanUtil.lookup("SearchBean","searchdb");
        return new OPSearchResults(searchBean.hybridSearch(ZSOID, opHybridSearchInputQueryObject));
    }
}
