/*
 * Process-wide holder for one embedding model helper and one reranker helper, each created by
 * reflection from a class supplied at startup. Each init method must run before its getter. A
 * getter called first throws ClassNotFoundException instead of returning null. Calling an init
 * method again replaces the shared instance for all callers.
 */
package com.adventnet.zoho.agent;

public class OPVectorAgentUtil {

  private static EmbeddingModelHelper embeddingModelHelper;
  private static ReRankerModelHelper reRankerModelHelper;

  public static void initEmbeddingModelHelper(Class<?> embeddingModelHelperClass) throws Exception{
    // The class needs an accessible no-argument constructor. A class that does not implement
    // EmbeddingModelHelper is still instantiated, and then the cast fails with ClassCastException.
    embeddingModelHelper = (EmbeddingModelHelper)embeddingModelHelperClass.getDeclaredConstructor().newInstance();
  }

  public static void initReRankerModelHelper(Class<?> reRankerModelHelperClass) throws Exception {
    // Same rules as the embedding init, but the class must implement ReRankerModelHelper.
    reRankerModelHelper = (ReRankerModelHelper)reRankerModelHelperClass.getDeclaredConstructor().newInstance();
  }

  public static EmbeddingModelHelper getEmbeddingModelHelper() throws ClassNotFoundException {
    if(embeddingModelHelper != null){
      return embeddingModelHelper;
    }else{
      throw new ClassNotFoundException("EmbeddingModelHelper instance has not been initialized");
    }
  }

  public static ReRankerModelHelper getReRankerModelHelper() throws ClassNotFoundException {
    if(reRankerModelHelper != null){
      return reRankerModelHelper;
    }else{
      throw new ClassNotFoundException("ReRankerModelHelper instance has not been initialized");
    }
  }

}
