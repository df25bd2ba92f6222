final strictfp class CentralHeader
{
}
