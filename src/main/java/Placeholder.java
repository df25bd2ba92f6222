final strictfp class Placeholder
{
}
